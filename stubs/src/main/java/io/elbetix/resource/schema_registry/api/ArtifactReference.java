package io.elbetix.resource.schema_registry.api;

/**
 * Stand-in for the gateway's artifact reference: the referenced coordinate and the name the
 * importing schema uses for it.
 */
public record ArtifactReference(String groupId, String artifactId, String version, String name) {}
