/*
 * Adds credentials from the configured auth mode to an outgoing registry request and returns the
 * request in a Single. Basic mode sets the credentials at once. OIDC mode first gets a token from
 * the provider and then sets it as a bearer token. Any other mode returns the request as it is.
 */
package io.elbetix.resource.schema_registry;

import io.elbetix.resource.schema_registry.client.OidcTokenProvider;
import io.elbetix.resource.schema_registry.configuration.AuthOptions;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.buffer.Buffer;
import io.vertx.rxjava3.ext.web.client.HttpRequest;

import java.util.function.Consumer;

/** Applies {@link AuthOptions} credentials to an {@link HttpRequest}. */
public final class AuthHelper {

    private AuthHelper() {}

    public static Single<HttpRequest<Buffer>> configureAuth(
        HttpRequest<Buffer> request,
        AuthOptions auth,
        OidcTokenProvider tokenProvider
    ) {
        // Passes a null observer, so no one is told the OIDC token.
        return configureAuth(request, auth, tokenProvider, null);
    }

    public static Single<HttpRequest<Buffer>> configureAuth(
        HttpRequest<Buffer> request,
        AuthOptions auth,
        OidcTokenProvider tokenProvider,
        Consumer<String> bearerTokenObserver
    ) {
        // A missing auth block, a null mode and NONE all return the request unchanged, without
        // touching the token provider.
        if (auth == null || auth.getMode() == null || auth.getMode() == AuthOptions.AuthMode.NONE) {
            return Single.just(request);
        }

        return switch (auth.getMode()) {
            case BASIC -> Single.just(
                request.basicAuthentication(auth.getUsername(), auth.getPassword())
            );
            // A missing provider is reported as an error Single rather than a thrown exception, so
            // callers see it only when they subscribe.
            case OIDC -> tokenProvider == null
                ? Single.error(
                    new IllegalStateException("OidcTokenProvider is required when auth mode is OIDC")
                )
                : tokenProvider
                    .getToken()
                    .map(token -> {
                        // The observer gets the raw token before the header is set; it is
                        // optional.
                        if (bearerTokenObserver != null) {
                            bearerTokenObserver.accept(token);
                        }
                        return request.bearerTokenAuthentication(token);
                    });
            default -> Single.just(request);
        };
    }
}
