/*
 * Builds one Vert.x web client aimed at the registry's host, with the node's proxy and TLS
 * settings, and turns each fetch into a relative GET under the registry URL's path. Each fetch
 * passes through get, which may resend once after invalidating a refused OIDC token. It then goes
 * through send, which adds credentials and retries, and then through body, which maps the final
 * status to content, to empty or to an error. The token provider exists only in OIDC mode and is
 * closed together with the client.
 */
package io.elbetix.resource.schema_registry.client;

import io.elbetix.apim.common.mapper.HttpProxyOptionsMapper;
import io.elbetix.apim.common.mapper.SslOptionsMapper;
import io.elbetix.node.api.configuration.Configuration;
import io.elbetix.node.vertx.client.http.VertxHttpClientFactory;
import io.elbetix.resource.schema_registry.AuthHelper;
import io.elbetix.resource.schema_registry.api.ArtifactReference;
import io.elbetix.resource.schema_registry.api.ArtifactSchemaFetcher;
import io.elbetix.resource.schema_registry.api.SchemaLoadException;
import io.elbetix.resource.schema_registry.api.SchemaRegistryUnreachableException;
import io.elbetix.resource.schema_registry.configuration.AuthOptions;
import io.elbetix.resource.schema_registry.configuration.GenericSchemaRegistryConfiguration;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.Json;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.ext.web.client.HttpResponse;
import io.vertx.rxjava3.ext.web.client.WebClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Fetches artifact version content and references from the registry's REST API. Failed
 * connections, timeouts and 5xx answers are retried with backoff and end as unreachable; 404 is
 * not found. Every request carries the configured credentials; refused credentials end as
 * unreachable.
 */
public class RegistryRestClient implements ArtifactSchemaFetcher {

    private final WebClient client;
    private final String basePath;
    private final long readTimeoutMs;
    private final int maxRetries;
    private final AuthOptions auth;
    /**
     * Null unless the auth mode is OIDC; get checks it before treating a 401 as a stale token.
     */
    private final OidcTokenProvider tokenProvider;

    public RegistryRestClient(
        Vertx vertx,
        GenericSchemaRegistryConfiguration configuration,
        Configuration nodeConfiguration,
        Supplier<Single<OidcTokenProvider.Credentials>> credentialsResolver
    ) throws URISyntaxException {
        var registryUri = new URI(configuration.getRegistryUrl());
        var rawPath = registryUri.getRawPath() == null ? "" : registryUri.getRawPath();
        this.basePath = rawPath.endsWith("/") ? rawPath.substring(0, rawPath.length() - 1) : rawPath;
        this.readTimeoutMs = configuration.getReadTimeoutMs();
        // A negative setting becomes 0, which means a single attempt with no retry.
        this.maxRetries = Math.max(0, configuration.getMaxRetries());
        this.auth = configuration.getAuth();
        this.tokenProvider = auth != null && auth.getMode() == AuthOptions.AuthMode.OIDC
            ? new OidcTokenProvider(vertx, configuration, nodeConfiguration, credentialsResolver)
            : null;

        // Requests name only a path, so the host and port come from the default target derived
        // from the registry URI.
        this.client =
            WebClient.wrap(
                VertxHttpClientFactory.builder()
                    .vertx(vertx)
                    .nodeConfiguration(nodeConfiguration)
                    .defaultTarget(OidcTokenProvider.defaultTarget(registryUri))
                    .proxyOptions(HttpProxyOptionsMapper.INSTANCE.map(configuration.getProxyOptions()))
                    .sslOptions(SslOptionsMapper.INSTANCE.map(configuration.getSslOptions()))
                    .build()
                    .createHttpClient()
            );
    }

    @Override
    public Maybe<String> fetchContent(String groupId, String artifactId, String version) {
        // A 404 stays an empty Maybe; a 2xx body is turned into a String by Buffer.toString.
        return get(versionPath(groupId, artifactId, version) + "/content").map(Buffer::toString);
    }

    @Override
    public Single<List<ArtifactReference>> fetchReferences(String groupId, String artifactId, String version) {
        // The body is decoded as a JSON array of references; a 404 becomes an empty list through
        // defaultIfEmpty.
        return get(versionPath(groupId, artifactId, version) + "/references")
            .map(body ->
                Arrays.stream(Json.decodeValue(body, RegistryArtifactReference[].class))
                    .map(RegistryArtifactReference::toApi)
                    .toList()
            )
            .defaultIfEmpty(List.of());
    }

    public void close() {
        // The token provider is closed before the client and exists only in OIDC mode.
        if (tokenProvider != null) {
            tokenProvider.close();
        }
        client.close();
    }

    private String versionPath(String groupId, String artifactId, String version) {
        // For example, group "my group", artifact "a/b" and version "1.0" give
        // <basePath>/groups/my%20group/artifacts/a%2Fb/versions/1.0.
        return basePath + "/groups/" + encode(groupId) + "/artifacts/" + encode(artifactId) + "/versions/" + encode(version);
    }

    private static String encode(String segment) {
        // URLEncoder writes a space as "+", which is the form encoding and not a path encoding. A
        // literal "+" has already become %2B, so the replace touches only encoded spaces.
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * A 401 invalidates the OIDC token that the request carried, and the request is tried once
     * more with a fresh token.
     */
    private Maybe<Buffer> get(String path) {
        // Holds the token of the latest attempt, set through the observer that each send hands to
        // AuthHelper, so invalidate receives the token that was actually refused.
        AtomicReference<String> bearerToken = new AtomicReference<>();
        return send(path, 0, bearerToken::set)
            .flatMap(response -> {
                // Only a 401 in OIDC mode is resent; a 401 under BASIC or no auth goes straight to
                // body as refused credentials.
                if (response.statusCode() != 401 || tokenProvider == null) {
                    return Single.just(response);
                }
                tokenProvider.invalidate(bearerToken.get());
                // The resend starts again at attempt 0 with the full retry budget. A second 401 is
                // not resent and ends in body as SchemaRegistryUnreachableException.
                return send(path, 0, bearerToken::set);
            })
            .flatMapMaybe(response -> body(path, response));
    }

    /**
     * One attempt, then up to maxRetries more after 200 ms doubling (capped at 5000 ms) plus up to
     * half of it as jitter.
     */
    private Single<HttpResponse<Buffer>> send(String path, int attempt, Consumer<String> bearerTokenObserver) {
        // Auth is configured anew for every attempt, retries included, and the timeout covers one
        // attempt rather than the whole sequence. A failure from configureAuth itself lies outside
        // onErrorResumeNext and is not retried.
        return AuthHelper.configureAuth(client.get(path).timeout(readTimeoutMs), auth, tokenProvider, bearerTokenObserver)
            .flatMap(request ->
                request
                    .rxSend()
                    .flatMap(response ->
                        response.statusCode() >= 500
                            ? Single.error(new SchemaRegistryUnreachableException("Schema registry answered " + response.statusCode() + " for " + path))
                            : Single.just(response)
                    )
                    .onErrorResumeNext(error -> {
                        // After the last attempt, a 5xx error is passed on unchanged, and
                        // connection errors and timeouts are wrapped, so callers see one exception
                        // type.
                        if (attempt >= maxRetries) {
                            return Single.error(
                                error instanceof SchemaRegistryUnreachableException
                                    ? error
                                    : new SchemaRegistryUnreachableException("Schema registry unreachable for " + path, error)
                            );
                        }
                        long backoffMs = baseBackoffMs(attempt);
                        // nextLong(n) returns 0 to n-1, and the bound must be at least 1. Attempt
                        // 0 thus waits 200 ms plus 0 to 99 ms, and attempt 1 waits 400 ms plus 0
                        // to 199 ms.
                        long jitterMs = ThreadLocalRandom.current().nextLong(Math.max(1L, backoffMs / 2L));
                        // The same observer is passed down, so the token reference always ends up
                        // holding the token of the attempt whose response is returned.
                        return Single.timer(backoffMs + jitterMs, TimeUnit.MILLISECONDS).flatMap(ignored -> send(path, attempt + 1, bearerTokenObserver));
                    })
            );
    }

    /**
     * The wait before retry number attempt + 1, jitter aside. The resource budgets each fetch with
     * it too.
     */
    public static long baseBackoffMs(int attempt) {
        // Attempt 0 gives 200, attempt 1 gives 400, attempt 2 800, attempt 3 1600 and attempt 4
        // 3200; attempt 5 would give 6400 but is capped at 5000.
        return Math.min(200L * (1L << attempt), 5000L);
    }

    private static Maybe<Buffer> body(String path, HttpResponse<Buffer> response) {
        int status = response.statusCode();
        if (status >= 200 && status < 300) {
            // Maybe.just rejects null, so a 2xx answer without a body yields an empty buffer
            // instead.
            return Maybe.just(response.bodyAsBuffer() == null ? Buffer.buffer() : response.bodyAsBuffer());
        }
        if (status == 404) {
            return Maybe.empty();
        }
        // A 401 reaches here only without a token provider or after the single resend in get.
        if (status == 401 || status == 403) {
            return Maybe.error(new SchemaRegistryUnreachableException("Schema registry refused the credentials (" + status + ") for " + path));
        }
        // Other codes, such as 400 or a 3xx, are load errors. A 5xx never arrives here, because
        // send has already turned it into an error.
        return Maybe.error(new SchemaLoadException("Schema registry answered " + status + " for " + path));
    }
}
