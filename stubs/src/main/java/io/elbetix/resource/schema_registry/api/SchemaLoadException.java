package io.elbetix.resource.schema_registry.api;

/**
 * Stand-in for the gateway's schema registry error of the same name.
 */
public class SchemaLoadException extends RuntimeException {

    public SchemaLoadException(String message) {
        super(message);
    }

    public SchemaLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
