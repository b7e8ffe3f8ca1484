package io.elbetix.node.api.cache;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;
import io.reactivex.rxjava3.core.Maybe;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the node's cache: an in-memory Caffeine cache bounded by the configured maximum
 * size, with the configured time to live or a per-entry one.
 */
public class Cache<K, V> {

    private final com.github.benmanes.caffeine.cache.Cache<K, V> entries;

    Cache(CacheConfiguration configuration) {
        long ttlNanos = configuration.getTimeToLiveInMs() > 0
            ? TimeUnit.MILLISECONDS.toNanos(configuration.getTimeToLiveInMs())
            : Long.MAX_VALUE;
        Caffeine<Object, Object> builder = Caffeine.newBuilder();
        if (configuration.getMaxSize() > 0) {
            builder.maximumSize(configuration.getMaxSize());
        }
        entries = builder.expireAfter(
            new Expiry<K, V>() {
                @Override
                public long expireAfterCreate(K key, V value, long currentTime) {
                    return ttlNanos;
                }

                @Override
                public long expireAfterUpdate(K key, V value, long currentTime, long currentDuration) {
                    return ttlNanos;
                }

                @Override
                public long expireAfterRead(K key, V value, long currentTime, long currentDuration) {
                    return currentDuration;
                }
            }
        ).build();
    }

    public V get(K key) {
        return entries.getIfPresent(key);
    }

    public Maybe<V> rxGet(K key) {
        return Maybe.fromCallable(() -> get(key));
    }

    public void put(K key, V value) {
        entries.put(key, value);
    }

    public void put(K key, V value, long ttl, TimeUnit unit) {
        entries.policy().expireVariably().orElseThrow().put(key, value, ttl, unit);
    }

    void clear() {
        entries.invalidateAll();
    }
}
