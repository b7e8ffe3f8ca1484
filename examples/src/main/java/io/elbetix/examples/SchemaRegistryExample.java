/*
 * Builds the schema registry resource the way a node would and hands it four beans through
 * Gateway.create: a template engine filled with variables, a deployment context offering that
 * engine and one API, a node configuration read from system properties, and the shared cache
 * manager. The JSON configuration is then set and start is called. main prints one line per group,
 * artifact and version triple, and the test class reuses start and lookUp.
 */
package io.elbetix.examples;

import io.elbetix.el.TemplateEngine;
import io.elbetix.gateway.reactive.api.context.DeploymentContext;
import io.elbetix.gateway.reactor.ReactableApi;
import io.elbetix.node.api.cache.CacheManager;
import io.elbetix.node.api.configuration.Configuration;
import io.elbetix.resource.schema_registry.GenericSchemaRegistryResource;
import io.elbetix.resource.schema_registry.api.ArtifactSchemaBundle;
import io.elbetix.resource.schema_registry.configuration.GenericSchemaRegistryConfiguration;
import io.vertx.core.json.Json;
import io.vertx.rxjava3.core.Vertx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Starts the schema registry resource as the gateway would and looks up each
 * {@code group artifact version} given after the configuration file. The template context holds
 * the environment's variables.
 *
 * <p>Run: {@code SchemaRegistryExample <configuration file> [<group> <artifact> <version>]...}
 */
public final class SchemaRegistryExample {

    /** The node's cache manager, shared by every resource that the node starts. */
    private static final CacheManager CACHE_MANAGER = new CacheManager();

    private SchemaRegistryExample() {}

    public static void main(String[] args) throws Exception {
        Vertx vertx = Vertx.vertx();
        try {
            GenericSchemaRegistryResource resource = start(vertx, Files.readString(Path.of(args[0])), System.getenv());
            // Triples are read from index 1, and i + 2 < args.length drops an incomplete tail; for
            // example, five arguments give one lookup of args[1..3] and ignore args[4].
            for (int i = 1; i + 2 < args.length; i += 3) {
                System.out.println(args[i] + ":" + args[i + 1] + ":" + args[i + 2] + " -> " + lookUp(resource, args[i], args[i + 1], args[i + 2]));
            }
            // lookUp catches runtime errors, so a failed lookup still lets the loop finish and
            // stop run.
            resource.stop();
        } finally {
            vertx.close().blockingAwait();
        }
    }

    static GenericSchemaRegistryResource start(Vertx vertx, String configurationJson, Map<String, ?> variables) throws Exception {
        TemplateEngine templateEngine = new TemplateEngine();
        // Each variable becomes a template variable, so a configuration value such as
        // {#registryUrl} resolves to the value given by the environment or the test.
        variables.forEach(templateEngine.getTemplateContext()::setVariable);
        // A lambda can implement ReactableApi, so it has a single abstract method, which here
        // returns example-api.
        ReactableApi<?> api = () -> "example-api";
        DeploymentContext deploymentContext = new DeploymentContext() {
            @Override
            public TemplateEngine getTemplateEngine() {
                return templateEngine;
            }

            @Override
            public <T> T getComponent(Class<T> componentClass) {
                // A component is supplied only when the api object is an instance of the requested
                // class; any other request gets null.
                return componentClass.isInstance(api) ? componentClass.cast(api) : null;
            }
        };
        // Node settings are read from JVM system properties, so -D options reach the HTTP client
        // factory that RegistryRestClient builds.
        Configuration nodeConfiguration = System::getProperty;
        // Gateway.create registers vertx, the node configuration, the cache manager and the
        // deployment context as singletons that the resource's injection points can take.
        GenericSchemaRegistryResource resource = Gateway.create(
            GenericSchemaRegistryResource.class,
            vertx,
            nodeConfiguration,
            CACHE_MANAGER,
            deploymentContext
        );
        // The configuration is set before start, with its templates such as {#registryUrl} still
        // unevaluated.
        resource.setConfiguration(Json.decodeValue(configurationJson, GenericSchemaRegistryConfiguration.class));
        resource.start();
        return resource;
    }

    static String lookUp(GenericSchemaRegistryResource resource, String group, String artifact, String version) {
        try {
            // false lets the resource answer from its cache; an empty result arrives from
            // blockingGet as null.
            ArtifactSchemaBundle bundle = resource.getArtifactSchema(group, artifact, version, false).blockingGet();
            return bundle == null
                ? "not found"
                : "digest " + bundle.digest() + ", references " + bundle.references().keySet() + "\n" + bundle.content();
        } catch (RuntimeException e) {
            // A runtime error becomes an "error:" line, so main goes on to the remaining triples.
            return "error: " + e.getMessage();
        }
    }
}
