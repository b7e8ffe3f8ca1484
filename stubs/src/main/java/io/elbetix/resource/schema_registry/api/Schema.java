package io.elbetix.resource.schema_registry.api;

/**
 * Stand-in for the gateway's subject schema.
 */
public record Schema(String id, String content) {}
