/*
 * Exposes the fields of the chosen EmbeddingModelEnum constant through accessors, which the
 * resource reads when it builds its client config.
 */
package io.elbetix.resource.ai_model.configuration;

/**
 * Embedding model configuration
 */
public record EmbeddingModelConfiguration(EmbeddingModelEnum type) {
    public String modelName() {
        return type.modelName;
    }

    public String modelFile() {
        return type.modelFile;
    }

    public String tokenizerFile() {
        return type.tokenizerFile;
    }

    public int maxSequenceLength() {
        return type.maxSequenceLength;
    }
}
