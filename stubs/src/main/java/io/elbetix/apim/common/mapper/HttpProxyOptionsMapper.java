package io.elbetix.apim.common.mapper;

import io.vertx.core.net.ProxyOptions;

/**
 * Stand-in for the gateway's proxy options mapper: copies the configured Vert.x proxy options.
 */
public enum HttpProxyOptionsMapper {
    INSTANCE;

    public ProxyOptions map(ProxyOptions options) {
        return options == null ? null : new ProxyOptions(options);
    }
}
