package io.elbetix.inference.api.embedding;

/**
 * Stand-in for the inference service's embedding answer.
 */
public record EmbeddingTokenCount(float[] embedding, int tokenCount) {}
