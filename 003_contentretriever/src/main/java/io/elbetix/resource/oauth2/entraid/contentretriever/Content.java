/*
 * Holds retrieved content text and its content type as an immutable value pair.
 */
package io.elbetix.resource.oauth2.entraid.contentretriever;

public record Content(String content, String contentType) {}
