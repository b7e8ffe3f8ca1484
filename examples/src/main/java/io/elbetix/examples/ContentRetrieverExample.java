/*
 * Runs the same fetch through the two retriever classes in turn on one Vertx instance and prints,
 * for each, either the content type followed by the body or the failure message.
 */
package io.elbetix.examples;

import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.core.Vertx;

/**
 * Fetches a URL with the content retrievers of both OAuth2 provider parts.
 *
 * <p>Run: {@code ContentRetrieverExample <url>}
 */
public final class ContentRetrieverExample {

    private ContentRetrieverExample() {}

    /**
     * args[0] is required; without it the array access throws before either fetch, and finally
     * still closes Vertx.
     */
    public static void main(String[] args) {
        Vertx vertx = Vertx.vertx();
        try {
            // Each print blocks until its fetch ends, so the two requests run one after the other,
            // not at once.
            print(
                "auth0",
                new io.elbetix.resource.oauth2.auth0.contentretriever.WebClientContentRetriever(vertx)
                    .retrieve(args[0])
                    .map(content -> content.contentType() + "\n" + content.content())
            );
            print(
                "entraid",
                new io.elbetix.resource.oauth2.entraid.contentretriever.WebClientContentRetriever(vertx)
                    .retrieve(args[0])
                    .map(content -> content.contentType() + "\n" + content.content())
            );
        } finally {
            vertx.close().blockingAwait();
        }
    }

    private static void print(String part, Single<String> result) {
        try {
            System.out.println(part + ": " + result.blockingGet());
        } catch (RuntimeException e) {
            // blockingGet wraps the retriever's IOException in a RuntimeException, so the cause
            // carries the "Can't retrieve" message that is printed.
            System.out.println(part + ": error: " + e.getCause().getMessage());
        }
    }
}
