package io.elbetix.node.vertx.client.http;

import io.elbetix.node.api.configuration.Configuration;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.net.ClientSSLOptions;
import io.vertx.core.net.ProxyOptions;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpClient;
import io.vertx.rxjava3.core.http.HttpClientBuilder;

import java.net.URI;

import lombok.Builder;

/**
 * Stand-in for the node's HTTP client factory: a Vert.x HTTP client aimed at the default target
 * ({@code scheme://host[:port]}), with the given proxy and SSL options.
 */
@Builder
public class VertxHttpClientFactory {

    private final Vertx vertx;
    private final Configuration nodeConfiguration;
    private final String defaultTarget;
    private final ProxyOptions proxyOptions;
    private final ClientSSLOptions sslOptions;

    public HttpClient createHttpClient() {
        URI target = URI.create(defaultTarget);
        boolean ssl = "https".equalsIgnoreCase(target.getScheme());
        HttpClientBuilder builder = vertx
            .httpClientBuilder()
            .with(
                new HttpClientOptions()
                    .setDefaultHost(target.getHost())
                    .setDefaultPort(target.getPort() != -1 ? target.getPort() : ssl ? 443 : 80)
                    .setSsl(ssl)
                    .setProxyOptions(proxyOptions)
            );
        if (sslOptions != null) {
            builder.with(sslOptions);
        }
        return builder.build();
    }
}
