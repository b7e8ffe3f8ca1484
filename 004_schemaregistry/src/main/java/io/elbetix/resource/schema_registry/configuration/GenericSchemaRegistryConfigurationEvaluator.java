package io.elbetix.resource.schema_registry.configuration;

import io.elbetix.el.TemplateEngine;
import io.elbetix.gateway.reactive.api.context.DeploymentContext;

/**
 * Evaluates the user-written string settings of a configuration as EL templates.
 */
public class GenericSchemaRegistryConfigurationEvaluator {

    private final GenericSchemaRegistryConfiguration configuration;

    public GenericSchemaRegistryConfigurationEvaluator(GenericSchemaRegistryConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Returns a copy whose registry URL and auth username, password, token endpoint and scope are
     * evaluated; the given configuration is left unchanged.
     */
    public GenericSchemaRegistryConfiguration evalNow(DeploymentContext deploymentContext) {
        TemplateEngine engine = deploymentContext.getTemplateEngine();
        AuthOptions auth = configuration.getAuth();
        return configuration
            .toBuilder()
            .registryUrl(eval(engine, configuration.getRegistryUrl()))
            .auth(
                auth == null
                    ? null
                    : auth
                        .toBuilder()
                        .username(eval(engine, auth.getUsername()))
                        .password(eval(engine, auth.getPassword()))
                        .tokenEndpoint(eval(engine, auth.getTokenEndpoint()))
                        .scope(eval(engine, auth.getScope()))
                        .build()
            )
            .build();
    }

    private static String eval(TemplateEngine engine, String value) {
        return value == null ? null : engine.eval(value, String.class).defaultIfEmpty(value).blockingGet();
    }
}
