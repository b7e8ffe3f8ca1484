package io.elbetix.apim.common.mapper;

import io.vertx.core.net.ClientSSLOptions;

/**
 * Stand-in for the gateway's SSL options mapper: copies the configured Vert.x client SSL options.
 */
public enum SslOptionsMapper {
    INSTANCE;

    public ClientSSLOptions map(ClientSSLOptions options) {
        return options == null ? null : new ClientSSLOptions(options);
    }
}
