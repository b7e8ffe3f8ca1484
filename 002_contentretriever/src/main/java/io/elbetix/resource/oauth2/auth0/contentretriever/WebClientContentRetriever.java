/*
 * Sends a GET to an absolute URL each time the returned Single is subscribed and yields a Content
 * pairing the body text with the Content-Type header, which is null when the answer carries none.
 */
package io.elbetix.resource.oauth2.auth0.contentretriever;

import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.ext.web.client.WebClient;

import java.io.IOException;

/**
 * Fetches a URL's content with an HTTP GET; answers other than 2xx and failed connections are
 * errors naming the URL.
 */
public class WebClientContentRetriever implements ContentRetriever {

    private final WebClient client;

    public WebClientContentRetriever(Vertx vertx) {
        this.client = WebClient.create(vertx);
    }

    @Override
    public Single<Content> retrieve(String url) {
        // Integer division by 100 keeps 200 to 299. The error mapping sits before flatMap, so only
        // send failures carry the cause's message, while a status answer such as 404 becomes
        // "Can't retrieve <url>: status 404".
        return Single.defer(() -> client.getAbs(url).rxSend())
            .onErrorResumeNext(error -> Single.error(new IOException("Can't retrieve " + url + ": " + error.getMessage(), error)))
            .flatMap(response ->
                response.statusCode() / 100 == 2
                    ? Single.just(new Content(response.bodyAsString(), response.getHeader("Content-Type")))
                    : Single.error(new IOException("Can't retrieve " + url + ": status " + response.statusCode()))
            );
    }
}
