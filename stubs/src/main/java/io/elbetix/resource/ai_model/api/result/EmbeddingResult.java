package io.elbetix.resource.ai_model.api.result;

/**
 * Stand-in for the gateway's embedding result: the vector and the number of tokens it was built from.
 */
public record EmbeddingResult(float[] embedding, int tokenCount) {}
