/*
 * Obtains OAuth2 client-credentials access tokens from a configured token endpoint through a
 * Vert.x web client, and caches each token until shortly before it expires. getToken returns the
 * cached token, or else joins or starts one shared fetch held in activeFetch. fetchToken resolves
 * credentials through the supplied resolver and posts a form with basic auth. handleTokenResponse
 * then checks the reply and stores the token in cachedToken. invalidate clears the cache so the
 * next getToken fetches again, and close releases the HTTP client.
 */
package io.elbetix.resource.schema_registry.client;

import io.elbetix.apim.common.mapper.HttpProxyOptionsMapper;
import io.elbetix.apim.common.mapper.SslOptionsMapper;
import io.elbetix.node.api.configuration.Configuration;
import io.elbetix.node.vertx.client.http.VertxHttpClientFactory;
import io.elbetix.resource.schema_registry.api.SchemaLoadException;
import io.elbetix.resource.schema_registry.api.SchemaRegistryUnreachableException;
import io.elbetix.resource.schema_registry.configuration.GenericSchemaRegistryConfiguration;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.MultiMap;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.ext.web.client.HttpResponse;
import io.vertx.rxjava3.ext.web.client.WebClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Vert.x-based OAuth2 client-credentials flow with token caching.
 * Thread-safe: concurrent callers share a single in-flight token request.
 */
@Slf4j
public class OidcTokenProvider {

    /**
     * Subtracted from expires_in so a token counts as expired 30 seconds early; for example,
     * expires_in 3600 keeps the token cached for 3570 seconds.
     */
    private static final long EXPIRY_MARGIN_SECONDS = 30L;

    private static final String GRANT_TYPE = "client_credentials";

    public record Credentials(String clientId, String clientSecret) {}

    private final WebClient client;
    private final String tokenEndpointPath;
    private final String scope;
    private final long readTimeoutMs;
    private final Supplier<Single<Credentials>> credentialsResolver;

    /**
     * Last successfully fetched token, or null when none is held or it was invalidated.
     */
    private final AtomicReference<CachedToken> cachedToken = new AtomicReference<>();
    /**
     * Shared in-flight fetch, or null when no fetch is running; it is cleared by the fetch's own
     * doFinally.
     */
    private final AtomicReference<Single<String>> activeFetch = new AtomicReference<>();

    public OidcTokenProvider(
        Vertx vertx,
        GenericSchemaRegistryConfiguration configuration,
        Configuration nodeConfiguration,
        Supplier<Single<Credentials>> credentialsResolver
    ) throws URISyntaxException {
        var auth = configuration.getAuth();
        this.scope = auth.getScope();
        this.readTimeoutMs = configuration.getReadTimeoutMs();
        this.credentialsResolver = credentialsResolver;

        var tokenEndpointUri = normalizeUri(auth.getTokenEndpoint());
        var rawPath = tokenEndpointUri.getRawPath();
        // An endpoint with no path posts to "/". getRawPath excludes any query part, so a query in
        // the configured URL is not sent.
        this.tokenEndpointPath = rawPath == null || rawPath.isEmpty() ? "/" : rawPath;

        // The client's default target holds only scheme, host and port, so each request passes
        // just tokenEndpointPath.
        this.client =
            WebClient.wrap(
                VertxHttpClientFactory.builder()
                    .vertx(vertx)
                    .nodeConfiguration(nodeConfiguration)
                    .defaultTarget(defaultTarget(tokenEndpointUri))
                    .proxyOptions(HttpProxyOptionsMapper.INSTANCE.map(configuration.getProxyOptions()))
                    .sslOptions(SslOptionsMapper.INSTANCE.map(configuration.getSslOptions()))
                    .build()
                    .createHttpClient()
            );
    }

    public Single<String> getToken() {
        // Bounded retry on concurrent CAS loss.
        for (int i = 0; i < 2; i++) {
            var current = cachedToken.get();
            if (current != null && !current.isExpired()) {
                return Single.just(current.token());
            }
            var existing = activeFetch.get();
            if (existing != null) {
                return existing;
            }
            // cache() lets every caller that receives this Single share one HTTP request. The
            // request starts only on first subscription, and doFinally clears activeFetch once it
            // terminates.
            var newFetch = fetchToken()
                .doFinally(() -> activeFetch.set(null))
                .cache();
            // If another caller installed its fetch first, the CAS fails and the loop checks the
            // cache and activeFetch again; the losing newFetch was never subscribed, so it sends
            // nothing.
            if (activeFetch.compareAndSet(null, newFetch)) {
                return newFetch;
            }
        }
        // CAS lost twice in a row, reuse the latest cached token as a best-effort fallback.
        var fallback = cachedToken.get();
        if (fallback != null) {
            return Single.just(fallback.token());
        }
        return Single.error(new IllegalStateException("Unable to obtain OIDC token"));
    }

    /**
     * Invalidate the cached token.
     */
    public void invalidate() {
        invalidate(null);
    }

    /**
     * Invalidate the cached token, but only if the cached token is still the rejected one.
     * A null rejectedToken always invalidates.
     */
    public void invalidate(String rejectedToken) {
        // The atomic update stops a late invalidation of an old token from wiping a newer token
        // that a concurrent fetch has just stored.
        cachedToken.updateAndGet(current -> {
            if (current == null) {
                return null;
            }
            if (rejectedToken != null && !rejectedToken.equals(current.token())) {
                return current;
            }
            return null;
        });
    }

    public void close() {
        client.close();
    }

    private Single<String> fetchToken() {
        return credentialsResolver
            .get()
            .onErrorResumeNext(th -> Single.error(new SchemaLoadException("Can't resolve OIDC credentials", th)))
            .flatMap(credentials -> {
                var form = MultiMap.caseInsensitiveMultiMap();
                form.set("grant_type", GRANT_TYPE);
                // The scope parameter is omitted when it is null or blank.
                if (scope != null && !scope.isBlank()) {
                    form.set("scope", scope);
                }

                return client
                    .post(tokenEndpointPath)
                    .timeout(readTimeoutMs)
                    .putHeader("Content-Type", "application/x-www-form-urlencoded")
                    .basicAuthentication(credentials.clientId(), credentials.clientSecret())
                    .rxSendForm(form)
                    .onErrorResumeNext(th ->
                        Single.error(
                            new SchemaRegistryUnreachableException("Can't obtain OIDC token from token endpoint", th)
                        )
                    )
                    .flatMap(this::handleTokenResponse);
            });
    }

    private Single<String> handleTokenResponse(HttpResponse<?> response) {
        int statusCode = response.statusCode();
        if (statusCode != 200) {
            String body = response.bodyAsString();
            // Long bodies are cut to keep the message bounded; for example, a 500-character body
            // becomes 200 characters plus "...", 203 in total.
            String safeBody = body != null && body.length() > 200 ? body.substring(0, 200) + "..." : body;
            return Single.error(
                new SchemaRegistryUnreachableException(
                    "Failed to obtain OIDC token. statusCode=" + statusCode + " body=" + safeBody
                )
            );
        }

        JsonObject json = response.bodyAsJsonObject();
        if (json == null) {
            return Single.error(new SchemaLoadException("OIDC token endpoint returned an empty response body"));
        }
        String token = json.getString("access_token");
        if (token == null || token.isBlank()) {
            return Single.error(new SchemaLoadException("OIDC token response does not contain access_token"));
        }
        // A missing expires_in, or one of zero or less, falls back to one hour.
        long expiresInSeconds = json.getLong("expires_in", 3600L);
        if (expiresInSeconds <= 0) {
            expiresInSeconds = 3600L;
        }
        // Math.max stops the expiry from landing before now: with expires_in 20, 20 - 30 clamps to
        // 0, so the token is stale at once and each getToken fetches again.
        long expiresAtMs = System.currentTimeMillis() + Math.max(0L, expiresInSeconds - EXPIRY_MARGIN_SECONDS) * 1000;
        // The token is cached before the Single completes, so callers arriving after activeFetch
        // clears find it in cachedToken.
        cachedToken.set(new CachedToken(token, expiresAtMs));
        return Single.just(token);
    }

    private static URI normalizeUri(String url) throws URISyntaxException {
        if (url == null || url.isBlank()) {
            throw new SchemaLoadException("OIDC token endpoint URL is required");
        }
        // A URL with no scheme is treated as https.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        return new URI(url);
    }

    /**
     * getPort returns -1 when the URI has no explicit port, so no port is appended and the client
     * uses the scheme's default.
     */
    static String defaultTarget(URI uri) {
        String target = uri.getScheme() + "://" + uri.getHost();
        if (uri.getPort() != -1) {
            target += ":" + uri.getPort();
        }
        return target;
    }

    /**
     * expiresAtMs is an absolute epoch time in milliseconds, compared against the current clock on
     * each check.
     */
    private record CachedToken(String token, long expiresAtMs) {
        boolean isExpired() {
            return System.currentTimeMillis() >= expiresAtMs;
        }
    }
}
