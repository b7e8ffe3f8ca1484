package io.elbetix.inference.api.embedding;

/**
 * Stand-in for the inference service's pooling modes: how token vectors become one embedding.
 */
public enum PoolingMode {
    CLS,
    MEAN,
    MAX,
}
