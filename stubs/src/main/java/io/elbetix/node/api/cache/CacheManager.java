package io.elbetix.node.api.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the node's cache manager: named in-memory caches.
 */
public class CacheManager {

    private final ConcurrentHashMap<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getOrCreateCache(String name, CacheConfiguration configuration) {
        return (Cache<K, V>) caches.computeIfAbsent(name, ignored -> new Cache<>(configuration));
    }

    public void destroy(String name) {
        Cache<?, ?> cache = caches.remove(name);
        if (cache != null) {
            cache.clear();
        }
    }
}
