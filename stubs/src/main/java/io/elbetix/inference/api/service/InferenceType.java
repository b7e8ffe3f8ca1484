package io.elbetix.inference.api.service;

/**
 * Stand-in for the inference service's model types.
 */
public enum InferenceType {
    EMBEDDING,
}
