package io.elbetix.resource.schema_registry.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.elbetix.resource.schema_registry.api.ArtifactReference;

/**
 * Wire representation of a registry artifact reference. Unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RegistryArtifactReference(String groupId, String artifactId, String version, String name) {
    /**
     * Copies all four fields unchanged. Fields absent from the JSON arrive here as null.
     */
    public ArtifactReference toApi() {
        return new ArtifactReference(groupId, artifactId, version, name);
    }
}
