package io.elbetix.gateway.reactor;

/**
 * Stand-in for the gateway's deployed API, of definition type T.
 */
@FunctionalInterface
public interface ReactableApi<T> {
    String getId();
}
