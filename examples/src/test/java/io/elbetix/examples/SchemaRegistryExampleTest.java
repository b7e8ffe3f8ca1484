/*
 * Drives SchemaRegistryExample.start and its resources against a local server built from
 * RegistryStandIn and the registry folder. The server counts every HTTP request it receives, OIDC
 * token requests included, so cache, retry, preload and auth behaviour show up as request counts.
 * A counter of pending failures makes it answer 503 first. Each resource started through the
 * helper is recorded and stopped after the test, before Vertx closes.
 */
package io.elbetix.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.elbetix.resource.schema_registry.GenericSchemaRegistryResource;
import io.elbetix.resource.schema_registry.api.ArtifactSchemaBundle;
import io.elbetix.resource.schema_registry.api.SchemaLoadException;
import io.elbetix.resource.schema_registry.api.SchemaRegistryUnreachableException;
import io.elbetix.stubs.RegistryStandIn;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaRegistryExampleTest {

    private static final Path SAMPLE = Path.of("registry/groups/shop/artifacts");

    private final Vertx vertx = Vertx.vertx();
    /**
     * Total requests the current server received, whether answered 503 or passed on.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * getAndDecrement keeps lowering it below zero, which still counts as no failure to answer.
     */
    private final AtomicInteger failuresToAnswer = new AtomicInteger();
    /**
     * Every resource that start created, stopped in stop before Vertx is closed.
     */
    private final List<GenericSchemaRegistryResource> resources = new ArrayList<>();
    /**
     * Each test instance gets its own server on a free port. Tests that need other credentials or
     * files replace it, and later start calls use the new one, because start reads
     * registry.actualPort().
     */
    private HttpServer registry = listen(new RegistryStandIn(Path.of("registry"), null, null, null), 0);

    @AfterEach
    void stop() throws Exception {
        for (GenericSchemaRegistryResource resource : resources) {
            resource.stop();
        }
        vertx.close().blockingAwait();
    }

    /** The stand-in behind a handler that counts requests and answers 503 while failures are asked for. */
    private HttpServer listen(RegistryStandIn standIn, int port) {
        return vertx
            .createHttpServer()
            .requestHandler(request -> {
                requests.incrementAndGet();
                if (failuresToAnswer.getAndDecrement() > 0) {
                    request.response().setStatusCode(503).end();
                } else {
                    standIn.handle(request);
                }
            })
            .rxListen(port, "127.0.0.1")
            .blockingGet();
    }

    private GenericSchemaRegistryResource start(String settings) throws Exception {
        GenericSchemaRegistryResource resource = SchemaRegistryExample.start(
            vertx,
            "{\"registryUrl\":\"{#registryUrl}\",\"maxRetries\":0" + settings + "}",
            Map.of("registryUrl", "http://127.0.0.1:" + registry.actualPort() + "/apis/registry/v3", "clientSecret", "s3cret")
        );
        resources.add(resource);
        return resource;
    }

    /**
     * ignoreCache false lets the resource answer from its cache, and true forces fresh fetches.
     */
    private static ArtifactSchemaBundle order(GenericSchemaRegistryResource resource, boolean ignoreCache) {
        return resource.getArtifactSchema("shop", "order", "1", ignoreCache).blockingGet();
    }

    @Test
    void looksUpTheImportClosure() throws Exception {
        GenericSchemaRegistryResource resource = start("");

        ArtifactSchemaBundle bundle = order(resource, false);

        assertTrue(resource.isReady());
        assertEquals(Files.readString(SAMPLE.resolve("order/versions/1/content")), bundle.content());
        assertEquals(
            Map.of(
                "customer.json",
                Files.readString(SAMPLE.resolve("customer/versions/1/content")),
                "address.json",
                Files.readString(SAMPLE.resolve("address/versions/1/content"))
            ),
            bundle.references()
        );
        // An absent artifact gives null rather than an error, matching the empty Maybe that
        // RegistryRestClient returns for a 404.
        assertNull(resource.getArtifactSchema("shop", "absent", "1", false).blockingGet());
        assertThrows(SchemaLoadException.class, () -> resource.getSchema("shop-value").blockingGet());
    }

    @Test
    void failsOnAMissingReferenceOrAPassedLimit(@TempDir Path folder) throws Exception {
        // Each limit alone sits below the sample order closure of three artifacts, so each lookup
        // fails with SchemaLoadException.
        for (String limit : List.of(",\"maxImportDepth\":1", ",\"maxArtifactsInClosure\":2", ",\"maxClosureBytes\":300")) {
            GenericSchemaRegistryResource resource = start(limit);
            assertThrows(SchemaLoadException.class, () -> order(resource, false), limit);
        }

        // The new folder holds order alone, so the artifacts its references list are missing, and
        // the lookup fails.
        Path order = Files.createDirectories(folder.resolve("groups/shop/artifacts/order/versions/1"));
        Files.copy(SAMPLE.resolve("order/versions/1/content"), order.resolve("content"));
        Files.copy(SAMPLE.resolve("order/versions/1/references"), order.resolve("references"));
        registry = listen(new RegistryStandIn(folder, null, null, null), 0);
        GenericSchemaRegistryResource resource = start("");
        assertThrows(SchemaLoadException.class, () -> order(resource, false));
    }

    @Test
    void retriesServerErrorsWithinMaxRetries() throws Exception {
        GenericSchemaRegistryResource resource = start(",\"maxRetries\":2");

        // Two 503 answers use up the first attempt and one retry of the first request: 6 served
        // requests plus 2 refused make 8.
        failuresToAnswer.set(2);
        assertEquals(2, order(resource, false).references().size());
        assertEquals(8, requests.get());

        // Three 503 answers exhaust the first attempt and both retries of the first request, so
        // the lookup ends as unreachable.
        failuresToAnswer.set(3);
        assertThrows(
            SchemaRegistryUnreachableException.class,
            () -> resource.getArtifactSchema("shop", "address", "1", false).blockingGet()
        );
    }

    @Test
    void servesRepeatedLookupsFromTheCache() throws Exception {
        GenericSchemaRegistryResource resource = start("");

        // The first lookup costs 6 requests and the second costs none. ignoreCache true then
        // fetches the whole closure again, adding 6 more for 12.
        order(resource, false);
        order(resource, false);
        assertEquals(6, requests.get());
        order(resource, true);
        assertEquals(12, requests.get());
    }

    @Test
    void sharesTheCacheAcrossApisUntilTheLastHolderStops() throws Exception {
        GenericSchemaRegistryResource first = start(",\"shareCacheAcrossApis\":true");
        GenericSchemaRegistryResource second = start(",\"shareCacheAcrossApis\":true");

        // Stopping first leaves the shared cache held by second, so second's lookup adds no
        // requests. Once second stops too, a newly started resource fetches all 6 again.
        order(first, false);
        first.stop();
        order(second, false);
        assertEquals(6, requests.get());

        second.stop();
        order(start(",\"shareCacheAcrossApis\":true"), false);
        assertEquals(12, requests.get());
    }

    @Test
    void servesLastKnownGoodAndTheNegativeCacheDuringAnOutage() throws Exception {
        GenericSchemaRegistryResource resource = start(",\"negativeCacheTtlMs\":60000");
        ArtifactSchemaBundle bundle = order(resource, false);
        int port = registry.actualPort();
        // With the server closed and maxRetries 0, every later request fails on its first
        // connection attempt.
        registry.close().blockingAwait();

        // Even with ignoreCache true and the registry unreachable, the earlier bundle comes back
        // as last known good.
        assertEquals(bundle, order(resource, true));
        // This lookup fails, and with negativeCacheTtlMs 60000 its failure is remembered for a
        // minute.
        assertThrows(
            SchemaRegistryUnreachableException.class,
            () -> resource.getArtifactSchema("shop", "customer", "1", false).blockingGet()
        );

        // The server returns on the same port, but the remembered failure answers the lookup with
        // no request, so the count stays at before.
        registry = listen(new RegistryStandIn(Path.of("registry"), null, null, null), port);
        int before = requests.get();
        assertThrows(
            SchemaRegistryUnreachableException.class,
            () -> resource.getArtifactSchema("shop", "customer", "1", false).blockingGet()
        );
        assertEquals(before, requests.get());
    }

    @Test
    void preloadsValidCoordinatesAtStart() throws Exception {
        // The first entry has a blank group, and only the second is fetched, so the count settles
        // at the 6 requests of the order closure.
        GenericSchemaRegistryResource resource = start(
            ",\"preload\":[{\"group\":\" \",\"artifact\":\"order\",\"version\":\"1\"},{\"group\":\"shop\",\"artifact\":\"order\",\"version\":\"1\"}]"
        );
        // Waits at most 100 × 50 ms, which is 5 seconds, since preloading may still be running
        // when start returns.
        for (int i = 0; i < 100 && requests.get() < 6; i++) {
            Thread.sleep(50);
        }

        // The lookup adds no request, which shows that the preloaded bundle is served from the
        // cache.
        order(resource, false);
        assertEquals(6, requests.get());
    }

    private static String basic(String password) {
        // The password is inserted into the JSON as given, without escaping.
        return ",\"auth\":{\"mode\":\"BASIC\",\"username\":\"reader\",\"password\":\"" + password + "\"}";
    }

    private static String oidc(String clientSecret) {
        // The token endpoint resolves to /token on the same server, so each token request is
        // counted along with the registry requests.
        return ",\"auth\":{\"mode\":\"OIDC\",\"clientId\":\"gateway\",\"clientSecret\":\"" + clientSecret + "\",\"tokenEndpoint\":\"{#registryUrl}/token\"}";
    }

    @Test
    void sendsBasicCredentialsAndReportsAWrongPasswordAsUnreachable() throws Exception {
        registry = listen(new RegistryStandIn(Path.of("registry"), "basic", "reader", "s3cret"), 0);

        // s3cret is accepted and wrong is refused, as the two assertions show.
        assertEquals(2, order(start(basic("s3cret")), false).references().size());
        GenericSchemaRegistryResource wrong = start(basic("wrong"));
        // Under BASIC there is no token provider, so the refusal is not resent, and
        // RegistryRestClient.body turns the 401 or 403 into SchemaRegistryUnreachableException.
        assertThrows(SchemaRegistryUnreachableException.class, () -> order(wrong, false));
    }

    @Test
    void replacesARefusedOidcTokenAndRetriesOnce() throws Exception {
        RegistryStandIn standIn = new RegistryStandIn(Path.of("registry"), "oidc", "gateway", "s3cret");
        registry = listen(standIn, 0);
        GenericSchemaRegistryResource resource = start(oidc("{#clientSecret}"));

        order(resource, false);
        // 6 registry requests plus 1 token request.
        assertEquals(7, requests.get());
        standIn.forgetTokens();
        assertEquals(2, order(resource, true).references().size());
        // After forgetTokens, the lookup costs one refused request, one new token request and the
        // closure's 6, because RegistryRestClient.get invalidates a token refused with 401 and
        // sends once more.
        assertEquals(7 + 1 + 1 + 6, requests.get());
    }

    @Test
    void endsAWrongOidcSecretAsUnreachableWithoutAskingTheRegistry() throws Exception {
        registry = listen(new RegistryStandIn(Path.of("registry"), "oidc", "gateway", "s3cret"), 0);
        GenericSchemaRegistryResource resource = start(oidc("wrong"));

        assertThrows(SchemaRegistryUnreachableException.class, () -> order(resource, false));
        // The only request is the refused token request; no registry path is ever asked for.
        assertEquals(1, requests.get());
    }
}
