package io.elbetix.resource.schema_registry.configuration;

import lombok.Data;

/**
 * An artifact version fetched at start.
 */
@Data
public class PreloadCoordinate {

    private String group;
    private String artifact;
    private String version;
}
