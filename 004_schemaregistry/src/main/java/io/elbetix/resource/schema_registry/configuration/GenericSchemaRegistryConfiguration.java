/*
 * Plain Lombok data class with generated accessors, equals and builder; toBuilder lets a copy
 * change single settings, as the evaluator does for the templated strings.
 */
package io.elbetix.resource.schema_registry.configuration;

import io.elbetix.resource.api.ResourceConfiguration;
import io.vertx.core.net.ClientSSLOptions;
import io.vertx.core.net.ProxyOptions;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Configuration of the schema registry resource, bound from its JSON configuration.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class GenericSchemaRegistryConfiguration implements ResourceConfiguration {

    private String registryUrl;

    @Builder.Default
    private AuthOptions auth = new AuthOptions();

    /**
     * Applies to each HTTP attempt separately, so a fetch with retries can take several times this
     * long, plus the backoff waits.
     */
    @Builder.Default
    private long readTimeoutMs = 5000;

    /**
     * Counts retries after the first attempt, and RegistryRestClient raises negative values to 0,
     * so the default allows up to three attempts per request.
     */
    @Builder.Default
    private int maxRetries = 2;

    private ProxyOptions proxyOptions;
    private ClientSSLOptions sslOptions;

    @Builder.Default
    private int maxArtifactsInClosure = 100;

    /**
     * 4 MiB, which is 4,194,304 bytes.
     */
    @Builder.Default
    private long maxClosureBytes = 4L * 1024 * 1024;

    @Builder.Default
    private int maxImportDepth = 10;

    @Builder.Default
    private long totalClosureFetchTimeoutMs = 30000;

    private boolean shareCacheAcrossApis;

    @Builder.Default
    private long cacheTtlMs = 300000;

    @Builder.Default
    private int cacheMaxSize = 1000;

    @Builder.Default
    private long negativeCacheTtlMs = 10000;

    private List<PreloadCoordinate> preload;
}
