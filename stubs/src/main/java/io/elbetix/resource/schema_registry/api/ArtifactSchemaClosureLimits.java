package io.elbetix.resource.schema_registry.api;

/**
 * Stand-in for the gateway's bounds on one import closure.
 */
public record ArtifactSchemaClosureLimits(
    int maxArtifacts,
    long maxBytes,
    int maxImportDepth,
    long perArtifactFetchTimeoutMs,
    long totalFetchTimeoutMs
) {}
