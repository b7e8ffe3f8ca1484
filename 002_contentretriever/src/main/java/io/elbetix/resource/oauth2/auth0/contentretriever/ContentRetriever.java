/*
 * Interface for asynchronously fetching the content at a given URL.
 */
package io.elbetix.resource.oauth2.auth0.contentretriever;

import io.reactivex.rxjava3.core.Single;

public interface ContentRetriever {
    /**
     * Returns a Single, which emits exactly one Content or an error.
     */
    Single<Content> retrieve(String url);
}
