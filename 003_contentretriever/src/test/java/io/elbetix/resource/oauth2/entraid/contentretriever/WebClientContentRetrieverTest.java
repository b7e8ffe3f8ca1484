/*
 * Runs the retriever against a local Vert.x HTTP server on the loopback address: /jwks.json
 * answers a JSON body with a content type, and every other path answers 404.
 */
package io.elbetix.resource.oauth2.entraid.contentretriever;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.vertx.rxjava3.core.Vertx;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WebClientContentRetrieverTest {

    private final Vertx vertx = Vertx.vertx();

    @AfterEach
    void closeVertx() {
        // Closing the Vertx instance after each test also shuts down the server the test started
        // on it.
        vertx.close().blockingAwait();
    }

    @Test
    void retrievesTheBodyAndTypeOrFailsWithTheStatus() {
        // Port 0 lets the system pick a free port, and actualPort reads it back once listening has
        // completed.
        int port = vertx
            .createHttpServer()
            .requestHandler(request -> {
                if ("/jwks.json".equals(request.path())) {
                    request.response().putHeader("Content-Type", "application/json").end("{\"keys\":[]}");
                } else {
                    request.response().setStatusCode(404).end();
                }
            })
            .rxListen(0, "127.0.0.1")
            .blockingGet()
            .actualPort();
        ContentRetriever retriever = new WebClientContentRetriever(vertx);

        assertEquals(
            new Content("{\"keys\":[]}", "application/json"),
            retriever.retrieve("http://127.0.0.1:" + port + "/jwks.json").blockingGet()
        );
        // blockingGet wraps the checked IOException in a RuntimeException, so the retriever's
        // message is read from the cause.
        Exception error = assertThrows(Exception.class, () -> retriever.retrieve("http://127.0.0.1:" + port + "/missing").blockingGet());
        assertEquals("Can't retrieve http://127.0.0.1:" + port + "/missing: status 404", error.getCause().getMessage());
    }
}
