package io.elbetix.resource.schema_registry.client;

import io.elbetix.el.TemplateEngine;
import io.elbetix.gateway.reactive.api.context.DeploymentContext;
import io.elbetix.resource.schema_registry.api.SchemaLoadException;
import io.elbetix.resource.schema_registry.configuration.AuthOptions;
import io.elbetix.secrets.api.el.FieldKind;
import io.elbetix.secrets.api.el.SecretFieldAccessControl;
import io.reactivex.rxjava3.core.Single;

/**
 * Resolves OIDC credentials from {@link AuthOptions} using the gateway EL engine.
 * clientId is evaluated without secret access; clientSecret is evaluated as a password secret field.
 */
public final class OidcCredentialsResolver {

    private OidcCredentialsResolver() {}

    /**
     * Resolve OIDC client_credentials for the given deployment context.
     */
    public static Single<OidcTokenProvider.Credentials> resolve(DeploymentContext deploymentContext, AuthOptions auth) {
        // A missing auth block or any mode other than OIDC is reported as an error Single, not
        // thrown, so callers see it only on subscription.
        if (auth == null || auth.getMode() != AuthOptions.AuthMode.OIDC) {
            return Single.error(new SchemaLoadException("OIDC auth configuration is required"));
        }

        return resolveClientCredentials(deploymentContext, auth);
    }

    private static Single<OidcTokenProvider.Credentials> resolveClientCredentials(
        DeploymentContext deploymentContext,
        AuthOptions auth
    ) {
        // clientSecret is evaluated only after clientId succeeds, and an error from either field
        // fails the whole resolution.
        return evalField(deploymentContext, auth.getClientId(), "clientId", null).flatMap(clientId ->
            evalField(deploymentContext, auth.getClientSecret(), "clientSecret", FieldKind.PASSWORD).map(clientSecret ->
                new OidcTokenProvider.Credentials(clientId, clientSecret)
            )
        );
    }

    /**
     * Evaluate a plain-String field as an EL template. Secret-aware lookups are gated through
     * {@link SecretFieldAccessControl} installed on the {@code secret_field_access_control_var}
     * template-context variable for the duration of the eval.
     */
    private static Single<String> evalField(
        DeploymentContext deploymentContext,
        String expression,
        String fieldName,
        FieldKind secretKind
    ) {
        // Null or blank fields fail before the template engine is touched.
        if (expression == null || expression.isBlank()) {
            return Single.error(new SchemaLoadException("OIDC " + fieldName + " is required"));
        }
        TemplateEngine engine = deploymentContext.getTemplateEngine();
        // Fields without a secret kind are evaluated with secret access disabled. Secret fields
        // carry their kind and name so lookups can be checked against them.
        var accessControl = secretKind == null
            ? new SecretFieldAccessControl(false, null, null)
            : new SecretFieldAccessControl(true, secretKind, fieldName);
        // The access-control variable is set on subscription, not at assembly. doFinally clears it
        // on success, error or dispose, so it is present only while this eval runs.
        return engine
            .eval(expression, String.class)
            .doOnSubscribe(ignore -> engine.getTemplateContext().setVariable("secret_field_access_control_var", accessControl))
            .doFinally(() -> engine.getTemplateContext().setVariable("secret_field_access_control_var", null))
            .defaultIfEmpty(expression);
    }
}
