/*
 * Lists the supported embedding models. Each constant pairs a JSON identifier with a model name,
 * model and tokenizer file paths, and a maximum sequence length of 512. All three constants use
 * the same relative file names and differ only in identifier and model name.
 */
package io.elbetix.resource.ai_model.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Embedding model configurations
 */
public enum EmbeddingModelEnum {
    XENOVA_ALL_MINILM_L6_V2(
        "XENOVA_ALL_MINILM_L6_V2",
        "Xenova/all-MiniLM-L6-v2",
        "onnx/model_quantized.onnx",
        "tokenizer.json",
        512
    ),
    XENOVA_BGE_SMALL_EN_V1_5(
        "XENOVA_BGE_SMALL_EN_V1_5",
        "Xenova/bge-small-en-v1.5",
        "onnx/model_quantized.onnx",
        "tokenizer.json",
        512
    ),
    XENOVA_MULTILINGUAL_E5_SMALL(
        "XENOVA_MULTILINGUAL_E5_SMALL",
        "Xenova/multilingual-e5-small",
        "onnx/model_quantized.onnx",
        "tokenizer.json",
        512
    );

    /**
     * Jackson writes each constant as this string and matches incoming configuration values
     * against it.
     */
    @JsonValue
    public final String type;

    /**
     * These fields are package-private, so EmbeddingModelConfiguration can read them directly.
     */
    final String modelName;
    final String modelFile;
    final String tokenizerFile;
    final int maxSequenceLength;

    EmbeddingModelEnum(final String type, final String modelName, final String modelFile, final String tokenizerFile, final int maxSequenceLength) {
        this.type = type;
        this.modelName = modelName;
        this.modelFile = modelFile;
        this.tokenizerFile = tokenizerFile;
        this.maxSequenceLength = maxSequenceLength;
    }
}
