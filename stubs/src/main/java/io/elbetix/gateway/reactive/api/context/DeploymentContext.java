package io.elbetix.gateway.reactive.api.context;

import io.elbetix.el.TemplateEngine;

/**
 * Stand-in for the gateway's deployment context of a resource.
 */
public interface DeploymentContext {
    TemplateEngine getTemplateEngine();

    <T> T getComponent(Class<T> componentClass);
}
