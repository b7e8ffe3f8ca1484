/*
 * Immutable value pairing retrieved body text with its content type.
 */
package io.elbetix.resource.oauth2.auth0.contentretriever;

public record Content(String content, String contentType) {}
