/*
 * Serves artifact schema bundles for one gateway resource. doStart evaluates the configuration,
 * builds the REST client and the closure builder, and gets a byte cache. That cache is either per
 * API or shared across resources through a static reference count. doStart then marks the resource
 * ready and starts preloading. Each lookup goes to the byte cache, then to one shared fetch per
 * coordinate key, then falls back to the last-known-good map. doStop and the failure cleanup undo
 * that state, and they release the shared cache only when this instance holds it.
 */
package io.elbetix.resource.schema_registry;

import io.elbetix.gateway.reactive.api.context.DeploymentContext;
import io.elbetix.gateway.reactor.ReactableApi;
import io.elbetix.node.api.cache.Cache;
import io.elbetix.node.api.cache.CacheConfiguration;
import io.elbetix.node.api.cache.CacheManager;
import io.elbetix.node.api.configuration.Configuration;
import io.elbetix.resource.schema_registry.api.ArtifactSchemaBundle;
import io.elbetix.resource.schema_registry.api.ArtifactSchemaClosureBuilder;
import io.elbetix.resource.schema_registry.api.ArtifactSchemaClosureLimits;
import io.elbetix.resource.schema_registry.api.ArtifactSchemaLookup;
import io.elbetix.resource.schema_registry.api.Schema;
import io.elbetix.resource.schema_registry.api.SchemaLoadException;
import io.elbetix.resource.schema_registry.api.SchemaRegistryNotReadyException;
import io.elbetix.resource.schema_registry.api.SchemaRegistryResource;
import io.elbetix.resource.schema_registry.api.SchemaRegistryUnreachableException;
import io.elbetix.resource.schema_registry.client.OidcCredentialsResolver;
import io.elbetix.resource.schema_registry.client.OidcTokenProvider;
import io.elbetix.resource.schema_registry.client.RegistryRestClient;
import io.elbetix.resource.schema_registry.configuration.AuthOptions;
import io.elbetix.resource.schema_registry.configuration.GenericSchemaRegistryConfiguration;
import io.elbetix.resource.schema_registry.configuration.GenericSchemaRegistryConfigurationEvaluator;
import io.elbetix.resource.schema_registry.configuration.PreloadCoordinate;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vertx.rxjava3.core.Vertx;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.lang.NonNull;

/**
 * {@link ArtifactSchemaLookup} that resolves artifact schema bundles from an HTTP schema registry.
 *
 * <p>Lookups read the byte cache (local or Redis) first, then fetch the import closure through
 * {@link ArtifactSchemaClosureBuilder}, sharing concurrent fetches of the same coordinate. When
 * the registry is unreachable, the in-memory last-known-good bundle is served if present, and a
 * negative cache short-circuits repeated failing lookups for the configured TTL.
 *
 * <p>Subject/id schema lookups are not supported.
 */
@Slf4j
public class GenericSchemaRegistryResource
    extends SchemaRegistryResource<GenericSchemaRegistryConfiguration>
    implements ArtifactSchemaLookup, ApplicationContextAware {

    /**
     * Prefix of every name that buildCacheName returns.
     */
    private static final String CACHE_PREFIX = "schema-registry-artifact-cache_";
    // Number of resources currently holding each shared cache, by cache name.
    private static final ConcurrentHashMap<String, AtomicInteger> SHARED_CACHE_USERS =
        new ConcurrentHashMap<>();

    /**
     * Used to evaluate the configuration, to resolve OIDC credentials and to find the API id for
     * per-API cache names.
     */
    @Inject
    private DeploymentContext deploymentContext;

    /**
     * Set through setApplicationContext; doStart reads the Vertx, Configuration and CacheManager
     * beans from it, so it must be set before start.
     */
    private ApplicationContext applicationContext;
    private RegistryRestClient client;
    private ArtifactSchemaClosureBuilder closureBuilder;

    private GenericSchemaRegistryConfiguration resolvedConfiguration;
    private CacheManager cacheManager;
    /**
     * Volatile so that lookups running on io threads see the null that doStop or the cleanup
     * writes; every use checks for null first.
     */
    private volatile Cache<String, ArtifactSchemaBundle> byteCache;
    private String cacheName;
    private boolean sharedCache;
    /**
     * True only between a successful acquireSharedByteCache and the first release, so the shared
     * count goes down at most once for each acquire.
     */
    private boolean sharedCacheHeld;
    /**
     * Chooses between the async rxGet read and a blocking get in readByteCache.
     */
    private boolean redisCache;

    /**
     * isReady also needs a client and a closure builder, so this flag alone does not open lookups.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Maps each coordinate key to the cached Maybe of its running fetch; the entry is removed when
     * that fetch terminates.
     */
    private final ConcurrentHashMap<String, Maybe<ArtifactSchemaBundle>> inFlight =
        new ConcurrentHashMap<>();
    /**
     * Last bundle seen for each key, from a fetch or a byte-cache hit, kept in size by
     * evictLkgIfNeeded.
     */
    private final ConcurrentHashMap<String, ArtifactSchemaBundle> lastKnownGood =
        new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds until which public lookups for a key skip the registry.
     */
    private final ConcurrentHashMap<String, Long> negativeCacheUntil = new ConcurrentHashMap<>();
    private final CompositeDisposable preloadDisposables = new CompositeDisposable();
    /**
     * Replaced at start by max(16, cacheMaxSize).
     */
    private volatile int lkgMaxSize = 256;

    @Override
    protected void doStart() throws Exception {
        super.doStart();
        // Reset first, so lookups made during a restart fail with not-ready.
        ready.set(false);
        GenericSchemaRegistryConfiguration rawConfiguration = configuration();
        // Lookups and cache names use the evaluated copy, while the credentials supplier is given
        // the raw auth options together with the deployment context.
        resolvedConfiguration = new GenericSchemaRegistryConfigurationEvaluator(
            rawConfiguration
        ).evalNow(deploymentContext);
        log.info(
            "Starting schema-registry-http-resource with registryUrl='{}'",
            resolvedConfiguration.getRegistryUrl()
        );

        try {
            // A supplier, so credentials are resolved only when the client calls it, not at this
            // point.
            Supplier<Single<OidcTokenProvider.Credentials>> credentialsResolver =
                () -> OidcCredentialsResolver.resolve(deploymentContext, rawConfiguration.getAuth());
            Configuration nodeConfiguration = applicationContext.getBean(Configuration.class);
            client = new RegistryRestClient(
                applicationContext.getBean(Vertx.class),
                resolvedConfiguration,
                nodeConfiguration,
                credentialsResolver
            );

            // The per-artifact timeout is derived from the retry and read-timeout settings; the
            // other limits come straight from the configuration.
            closureBuilder = new ArtifactSchemaClosureBuilder(
                client,
                new ArtifactSchemaClosureLimits(
                    resolvedConfiguration.getMaxArtifactsInClosure(),
                    resolvedConfiguration.getMaxClosureBytes(),
                    resolvedConfiguration.getMaxImportDepth(),
                    perArtifactFetchTimeoutMs(resolvedConfiguration),
                    resolvedConfiguration.getTotalClosureFetchTimeoutMs()
                )
            );

            cacheManager = applicationContext.getBean(CacheManager.class);
            sharedCache = resolvedConfiguration.isShareCacheAcrossApis();
            cacheName = buildCacheName(resolvedConfiguration);
            // A negative TTL becomes 0, and 0 leaves the cache configuration without a time to
            // live.
            long ttlMs = normalizedTtlMs(resolvedConfiguration.getCacheTtlMs());
            CacheConfiguration.CacheConfigurationBuilder cacheConfigurationBuilder =
                CacheConfiguration.builder().maxSize(resolvedConfiguration.getCacheMaxSize());
            if (ttlMs > 0) {
                cacheConfigurationBuilder.timeToLiveInMs(ttlMs);
            }
            CacheConfiguration cacheConfiguration = cacheConfigurationBuilder.build();
            // sharedCacheHeld is set only after the acquire returns, so a failed acquire is never
            // released.
            if (sharedCache) {
                byteCache = acquireSharedByteCache(cacheName, cacheConfiguration);
                sharedCacheHeld = true;
            } else {
                byteCache = cacheManager.getOrCreateCache(cacheName, cacheConfiguration);
            }
            this.redisCache = isRedisCache(nodeConfiguration);

            // For example, cacheMaxSize 10 gives 16 and 500 gives 500.
            lkgMaxSize = Math.max(16, resolvedConfiguration.getCacheMaxSize());
            // Must come before schedulePreload, because preload lookups fail while isReady is
            // false.
            ready.set(true);
            schedulePreload();
        } catch (Exception e) {
            log.error("Failed to start schema-registry-http-resource: {}", e.getMessage(), e);
            // Undoes a partial start; the original exception is then rethrown.
            cleanupResources();
            throw e;
        }
    }

    /**
     * A close error is only logged here, so the start failure that led to cleanup is the one
     * reported.
     */
    private void cleanupResources() {
        ready.set(false);
        preloadDisposables.clear();
        releaseSharedCacheIfHeld();
        if (client != null) {
            try {
                client.close();
            } catch (Exception ex) {
                log.debug("Ignored error closing client during cleanup: {}", ex.getMessage());
            }
            client = null;
        }
        closureBuilder = null;
        byteCache = null;
    }

    @Override
    protected void doStop() throws Exception {
        // The flag is cleared first so that new lookups fail at once. A per-API cache is destroyed
        // here, while a shared one is only released, and the last holder destroys it.
        ready.set(false);
        preloadDisposables.clear();
        inFlight.clear();
        lastKnownGood.clear();
        negativeCacheUntil.clear();
        if (sharedCache) {
            releaseSharedCacheIfHeld();
        } else if (cacheManager != null && cacheName != null) {
            destroyCache(cacheName);
        }
        byteCache = null;
        if (client != null) {
            client.close();
            client = null;
        }
        closureBuilder = null;
        super.doStop();
    }

    public boolean isReady() {
        return ready.get() && client != null && closureBuilder != null;
    }

    @Override
    public Maybe<ArtifactSchemaBundle> getArtifactSchema(
        String groupId,
        String artifactId,
        String version,
        boolean ignoreCache
    ) {
        // Public lookups always take part in the outage negative cache.
        return getArtifactSchema(groupId, artifactId, version, ignoreCache, true);
    }

    /**
     * Lookup used by startup preload; it neither consults nor records the outage negative cache.
     */
    Maybe<ArtifactSchemaBundle> preloadArtifactSchema(
        String groupId,
        String artifactId,
        String version
    ) {
        return getArtifactSchema(groupId, artifactId, version, false, false);
    }

    private Maybe<ArtifactSchemaBundle> getArtifactSchema(
        String groupId,
        String artifactId,
        String version,
        boolean ignoreCache,
        boolean applyNegativeCache
    ) {
        // Deferred, so that readiness, the negative cache and the byte cache are read at subscribe
        // time, not when the Maybe is built.
        return Maybe.defer(() -> {
            if (!isReady()) {
                return Maybe.error(
                    new SchemaRegistryNotReadyException("Schema registry resource is not ready")
                );
            }

            String key = coordinateKey(groupId, artifactId, version);
            // While the deadline lies in the future, the registry is not called: the
            // last-known-good bundle is served, or the unreachable error is returned. An expired
            // entry stays in the map until a successful fetch removes it.
            if (applyNegativeCache) {
                Long until = negativeCacheUntil.get(key);
                if (until != null && until > System.currentTimeMillis()) {
                    ArtifactSchemaBundle lkg = lastKnownGood.get(key);
                    if (lkg != null) {
                        log.warn(
                            "Serving in-memory last-known-good schema bundle for {} (registry outage negative-cache active)",
                            key
                        );
                        return Maybe.just(lkg);
                    }
                    return Maybe.error(
                        new SchemaRegistryUnreachableException(
                            "Schema registry unreachable (negative cache): " + key
                        )
                    );
                }
            }
            // computeIfAbsent together with cache() gives one fetch per key that all concurrent
            // subscribers share. doOnTerminate removes the entry before the result is emitted, so a
            // later lookup starts a new fetch.
            Maybe<ArtifactSchemaBundle> fetch = Maybe.defer(() ->
                inFlight.computeIfAbsent(
                    key,
                    ignored ->
                        closureBuilder
                            .build(groupId, artifactId, version)
                            .subscribeOn(Schedulers.io())
                            .doOnSuccess(bundle -> {
                                // Checked again because doStop may have cleared the cache while
                                // the fetch was running.
                                if (byteCache != null) {
                                    long ttlMs = normalizedTtlMs(
                                        resolvedConfiguration.getCacheTtlMs()
                                    );
                                    // A positive TTL is also set on each entry; with 0 the plain
                                    // put relies on the cache configuration, which then has no
                                    // TTL.
                                    if (ttlMs > 0) {
                                        byteCache.put(key, bundle, ttlMs, TimeUnit.MILLISECONDS);
                                    } else {
                                        byteCache.put(key, bundle);
                                    }
                                }
                                lastKnownGood.put(key, bundle);
                                // A success lifts any outage block for the key at once.
                                negativeCacheUntil.remove(key);
                                evictLkgIfNeeded();
                            })
                            .doOnError(error -> {
                                // Only unreachable errors start the block, and only when the flag
                                // is set. The flag comes from the lookup that created the
                                // in-flight entry, and a concurrent lookup with the other flag
                                // shares that fetch. With negativeCacheTtlMs 30000, public lookups
                                // skip the registry for the next 30 s.
                                if (
                                    applyNegativeCache &&
                                    error instanceof SchemaRegistryUnreachableException
                                ) {
                                    negativeCacheUntil.put(
                                        key,
                                        System.currentTimeMillis() +
                                        resolvedConfiguration.getNegativeCacheTtlMs()
                                    );
                                }
                                // LKG already stored on success path; failures retain
                                // previous LKG for subsequent calls.
                                ArtifactSchemaBundle lkg = lastKnownGood.get(key);
                                // This only logs; the fallback itself happens in onErrorResumeNext
                                // below.
                                if (lkg != null && error instanceof SchemaRegistryUnreachableException) {
                                    log.warn(
                                        "Schema registry fetch failed for {}; last-known-good is available for subsequent calls: {}",
                                        key,
                                        error.getMessage()
                                    );
                                }
                            })
                            .doOnTerminate(() -> inFlight.remove(key))
                            .cache()
                )
            )
                .onErrorResumeNext(error -> {
                    // Runs outside the shared cached Maybe, so each subscriber gets its own
                    // fallback. Other errors, such as closure limit failures, reach the caller
                    // without a fallback.
                    if (error instanceof SchemaRegistryUnreachableException) {
                        ArtifactSchemaBundle lkg = lastKnownGood.get(key);
                        if (lkg != null) {
                            log.warn(
                                "Serving in-memory last-known-good schema bundle for {} after registry/auth failure",
                                key
                            );
                            return Maybe.just(lkg);
                        }
                    }
                    return Maybe.error(error);
                });

            // ignoreCache skips only the read; a successful fetch still writes the byte cache. A
            // hit refreshes last-known-good so that it can serve during an outage, and an empty
            // result falls through to the fetch.
            if (!ignoreCache && byteCache != null) {
                return readByteCache(key)
                    .doOnSuccess(cached -> lastKnownGood.put(key, cached))
                    .switchIfEmpty(fetch);
            }
            return fetch;
        });
    }

    private Maybe<ArtifactSchemaBundle> readByteCache(String key) {
        if (redisCache) {
            // The Redis-backed cache is read asynchronously. The local cache is read with a
            // blocking get, and a null result gives an empty Maybe.
            return byteCache.rxGet(key);
        }
        return Maybe.fromCallable(() -> byteCache.get(key));
    }

    static boolean isRedisCache(Configuration configuration) {
        // An unset property counts as "standalone"; only a case-insensitive "redis" selects async
        // reads.
        String cacheType = configuration.getProperty("cache.type", "standalone");
        return cacheType != null && "redis".equalsIgnoreCase(cacheType);
    }

    @Override
    public Maybe<Schema> getSchemaById(String id) {
        // Every subject or id lookup returns an error Maybe rather than throwing, so callers see
        // the failure on subscribe.
        return unsupportedSubjectLookup();
    }

    @Override
    public Maybe<Schema> getSchema(String subject) {
        return unsupportedSubjectLookup();
    }

    @Override
    public Maybe<Schema> getSchema(String subject, boolean ignoreCache) {
        return unsupportedSubjectLookup();
    }

    @Override
    public Maybe<Schema> getSchema(String subject, String version) {
        return unsupportedSubjectLookup();
    }

    @Override
    public Maybe<Schema> getSchema(String subject, String version, boolean ignoreCache) {
        return unsupportedSubjectLookup();
    }

    private static Maybe<Schema> unsupportedSubjectLookup() {
        return Maybe.error(
            new SchemaLoadException(
                "Subject/id schema lookup is not supported by schema-registry-http-resource; use ArtifactSchemaLookup.getArtifactSchema(...)"
            )
        );
    }

    /**
     * Entries with a null or blank part are skipped, and the rest are trimmed. Each preload runs
     * on its own io subscription, and failures are only logged, so start does not fail. The
     * disposables let stop and cleanup cancel preloads still running.
     */
    private void schedulePreload() {
        List<PreloadCoordinate> preload = resolvedConfiguration.getPreload();
        if (preload == null || preload.isEmpty()) {
            return;
        }
        for (PreloadCoordinate coordinate : preload) {
            if (
                coordinate == null ||
                coordinate.getGroup() == null ||
                coordinate.getGroup().isBlank() ||
                coordinate.getArtifact() == null ||
                coordinate.getArtifact().isBlank() ||
                coordinate.getVersion() == null ||
                coordinate.getVersion().isBlank()
            ) {
                log.warn("Ignoring invalid preload coordinate: {}", coordinate);
                continue;
            }
            String group = coordinate.getGroup().trim();
            String artifact = coordinate.getArtifact().trim();
            String version = coordinate.getVersion().trim();
            // Passes false for ignoreCache, so a bundle already in the byte cache satisfies the
            // preload without a fetch.
            Disposable disposable = preloadArtifactSchema(group, artifact, version)
                .subscribeOn(Schedulers.io())
                .subscribe(
                    bundle ->
                        log.info(
                            "Preloaded schema bundle {}:{}:{} digest={}",
                            group,
                            artifact,
                            version,
                            bundle.digest()
                        ),
                    error ->
                        log.warn(
                            "Preload failed for {}:{}:{}: {}",
                            group,
                            artifact,
                            version,
                            error.getMessage()
                        )
                );
            preloadDisposables.add(disposable);
        }
    }

    /**
     * A shared name depends only on the registry URL, the credentials, the TTL and the max size.
     * Resources that match on all four get one cache, and any difference gives a separate cache.
     * For example, TTL -5 and max size 100 give "ttl0_max100". A per-API name also carries the
     * sanitized API id.
     */
    String buildCacheName(GenericSchemaRegistryConfiguration configuration) {
        String urlDigest = sha256(configuration.getRegistryUrl());
        String credentialDigest = sha256(credentialIdentity(configuration));
        String sizing =
            "ttl" +
            normalizedTtlMs(configuration.getCacheTtlMs()) +
            "_max" +
            configuration.getCacheMaxSize();
        if (configuration.isShareCacheAcrossApis()) {
            return CACHE_PREFIX + urlDigest + "_" + credentialDigest + "_" + sizing;
        }
        ReactableApi<?> api = deploymentContext.getComponent(ReactableApi.class);
        // With no API in the context, every per-API cache gets "unknown" in its name.
        String apiId = api != null ? api.getId() : "unknown";
        return CACHE_PREFIX + "api_" + sanitize(apiId) + "_" + urlDigest + "_" + credentialDigest + "_" + sizing;
    }

    /**
     * Password and client secret are hashed before being joined, and buildCacheName hashes the
     * whole string again. A null auth block or mode gives "none".
     */
    private static String credentialIdentity(GenericSchemaRegistryConfiguration configuration) {
        if (configuration.getAuth() == null || configuration.getAuth().getMode() == null) {
            return "none";
        }
        AuthOptions auth = configuration.getAuth();
        return (
            auth.getMode().name() +
            ":" +
            nullToEmpty(auth.getUsername()) +
            ":" +
            nullToEmpty(auth.getClientId()) +
            ":" +
            sha256(nullToEmpty(auth.getPassword())) +
            ":" +
            sha256(nullToEmpty(auth.getClientSecret())) +
            ":" +
            nullToEmpty(auth.getTokenEndpoint())
        );
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String sanitize(String value) {
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore,
        // so "a b/c" gives "a_b_c".
        return value == null ? "unknown" : value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * ConcurrentHashMap iteration has no insertion order, so the removed entry can be any key, not
     * the oldest one. The break covers an iterator that comes up empty after concurrent removals.
     */
    private void evictLkgIfNeeded() {
        while (lastKnownGood.size() > lkgMaxSize) {
            var it = lastKnownGood.entrySet().iterator();
            if (!it.hasNext()) {
                break;
            }
            lastKnownGood.remove(it.next().getKey());
        }
    }

    private Cache<String, ArtifactSchemaBundle> acquireSharedByteCache(String name, CacheConfiguration configuration) {
        AtomicReference<Cache<String, ArtifactSchemaBundle>> acquired = new AtomicReference<>();
        // Creating the cache and raising the count happen inside one compute, so a release of the
        // same name cannot run between them; the AtomicReference carries the cache out of the
        // lambda.
        SHARED_CACHE_USERS.compute(name, (cacheKey, count) -> {
            acquired.set(cacheManager.getOrCreateCache(cacheKey, configuration));
            if (count == null) {
                count = new AtomicInteger();
            }
            count.incrementAndGet();
            return count;
        });
        return acquired.get();
    }

    private void releaseSharedCacheIfHeld() {
        if (!sharedCacheHeld || cacheName == null) {
            return;
        }
        // Cleared before the compute, so a second call, such as doStop after cleanup, returns at
        // once.
        sharedCacheHeld = false;
        SHARED_CACHE_USERS.compute(cacheName, (name, count) -> {
            // A count of 2 becomes 1 and the cache is kept; 1 becomes 0, or a missing entry, and
            // the cache is destroyed. Returning null removes the name from the map.
            if (count != null && count.decrementAndGet() > 0) {
                return count;
            }
            destroyCache(name);
            return null;
        });
    }

    private void destroyCache(String name) {
        if (cacheManager == null || name == null) {
            return;
        }
        try {
            cacheManager.destroy(name);
        } catch (Exception e) {
            log.warn("Failed to destroy schema registry cache '{}': {}", name, e.getMessage());
        }
    }

    /**
     * Raises the count for a name without creating or touching any cache.
     */
    static void retainSharedCache(String cacheName) {
        SHARED_CACHE_USERS.compute(
            cacheName,
            (name, count) -> {
                if (count == null) {
                    count = new AtomicInteger();
                }
                count.incrementAndGet();
                return count;
            }
        );
    }

    /**
     * Returns true when the count reached zero or no entry existed, and removes the mapping.
     * Unlike the instance release, it leaves destroying the cache to the caller.
     */
    static boolean releaseSharedCache(String cacheName) {
        AtomicBoolean unused = new AtomicBoolean(false);
        SHARED_CACHE_USERS.compute(
            cacheName,
            (name, count) -> {
                if (count != null && count.decrementAndGet() > 0) {
                    return count;
                }
                unused.set(true);
                return null;
            }
        );
        return unused.get();
    }

    private static long normalizedTtlMs(long cacheTtlMs) {
        // Values below zero become 0, which means no TTL everywhere it is used.
        return Math.max(0L, cacheTtlMs);
    }

    private static String sha256(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(value.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 16 hex characters, which are the first 8 bytes of the digest. If the
            // digest cannot be made, the string's hashCode in hex is used instead.
            return HexFormat.of().formatHex(hash).substring(0, 16);
        } catch (Exception e) {
            return Integer.toHexString(value.hashCode());
        }
    }

    private static String coordinateKey(String groupId, String artifactId, String version) {
        // For example, "g", "a", "1" give "g|a|1". The same key is used by the byte cache, the
        // in-flight map, last-known-good and the negative cache.
        return groupId + "|" + artifactId + "|" + version;
    }

    /**
     * Wall-clock ceiling for one artifact fetch, including retry backoff between attempts.
     *
     * <p>Each of the {@code maxRetries + 1} attempts is budgeted one read timeout. Each of the
     * {@code maxRetries} waits is budgeted a base backoff (200 ms doubling per retry, capped at
     * 5000 ms) plus jitter of {@code max(1ms, baseBackoff / 2)}.
     */
    static long perArtifactFetchTimeoutMs(GenericSchemaRegistryConfiguration configuration) {
        // Negative retries become 0 and a read timeout below 1 becomes 1. With 2 retries, 1000 ms
        // reads and base backoffs of 200 and 400, the attempts take 3000, the backoffs add 300 +
        // 600 = 900, and the total is 3900 ms.
        int maxRetries = Math.max(0, configuration.getMaxRetries());
        long readTimeoutMs = Math.max(1L, configuration.getReadTimeoutMs());
        long attemptsBudget = (maxRetries + 1L) * readTimeoutMs;
        long backoffBudget = 0L;
        for (int attempt = 0; attempt < maxRetries; attempt++) {
            long baseBackoffMs = RegistryRestClient.baseBackoffMs(attempt);
            backoffBudget += baseBackoffMs + Math.max(1L, baseBackoffMs / 2L);
        }
        return attemptsBudget + backoffBudget;
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        // Must run before doStart, which reads its beans from this context.
        this.applicationContext = applicationContext;
    }
}
