package io.elbetix.node.api.cache;

import lombok.Builder;
import lombok.Getter;

/**
 * Stand-in for the node's cache configuration: a maximum size and a default time to live, where 0
 * means no bound.
 */
@Getter
@Builder
public class CacheConfiguration {

    private final long maxSize;
    private final long timeToLiveInMs;
}
