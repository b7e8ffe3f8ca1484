package io.elbetix.resource.oauth2.entraid.contentretriever;

import io.reactivex.rxjava3.core.Single;

/**
 * Lets callers fetch a URL's content asynchronously as exactly one Content value.
 */
public interface ContentRetriever {
    /**
     * Retrieves content from the specified URL.
     *
     * @param url The URL from which to retrieve the content.
     * @return A Single that emits the retrieved Content object.
     */
    Single<Content> retrieve(String url);
}
