package io.elbetix.node.api.configuration;

/**
 * Stand-in for the node's configuration properties.
 */
@FunctionalInterface
public interface Configuration {
    String getProperty(String key, String defaultValue);
}
