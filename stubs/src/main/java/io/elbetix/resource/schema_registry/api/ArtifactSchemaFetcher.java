package io.elbetix.resource.schema_registry.api;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

/**
 * Stand-in for the gateway's source of artifact versions: content is empty when the registry has
 * no such version.
 */
public interface ArtifactSchemaFetcher {
    Maybe<String> fetchContent(String groupId, String artifactId, String version);

    Single<List<ArtifactReference>> fetchReferences(String groupId, String artifactId, String version);
}
