package io.elbetix.resource.schema_registry.api;

/**
 * Stand-in for the gateway's schema registry error of the same name.
 */
public class SchemaRegistryNotReadyException extends SchemaLoadException {

    public SchemaRegistryNotReadyException(String message) {
        super(message);
    }

    public SchemaRegistryNotReadyException(String message, Throwable cause) {
        super(message, cause);
    }
}
