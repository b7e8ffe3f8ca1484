package io.elbetix.resource.schema_registry.api;

import io.elbetix.resource.api.Resource;
import io.elbetix.resource.api.ResourceConfiguration;
import io.reactivex.rxjava3.core.Maybe;

/**
 * Stand-in for the gateway's schema registry resource API: subject and id lookups.
 */
public abstract class SchemaRegistryResource<C extends ResourceConfiguration> extends Resource<C> {

    public abstract Maybe<Schema> getSchemaById(String id);

    public abstract Maybe<Schema> getSchema(String subject);

    public abstract Maybe<Schema> getSchema(String subject, boolean ignoreCache);

    public abstract Maybe<Schema> getSchema(String subject, String version);

    public abstract Maybe<Schema> getSchema(String subject, String version, boolean ignoreCache);
}
