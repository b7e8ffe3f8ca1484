package io.elbetix.resource.schema_registry.api;

import io.reactivex.rxjava3.core.Maybe;

/**
 * Stand-in for the gateway's lookup of an artifact's schema bundle; empty when there is no such
 * artifact.
 */
public interface ArtifactSchemaLookup {
    Maybe<ArtifactSchemaBundle> getArtifactSchema(String groupId, String artifactId, String version, boolean ignoreCache);
}
