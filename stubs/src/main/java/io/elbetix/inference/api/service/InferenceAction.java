package io.elbetix.inference.api.service;

/**
 * Stand-in for the inference service's actions: START hands a model configuration in, INFER runs
 * the model on an input.
 */
public enum InferenceAction {
    START,
    INFER,
}
