package io.elbetix.resource.schema_registry.api;

/**
 * Stand-in for the gateway's schema registry error of the same name.
 */
public class SchemaRegistryUnreachableException extends SchemaLoadException {

    public SchemaRegistryUnreachableException(String message) {
        super(message);
    }

    public SchemaRegistryUnreachableException(String message, Throwable cause) {
        super(message, cause);
    }
}
