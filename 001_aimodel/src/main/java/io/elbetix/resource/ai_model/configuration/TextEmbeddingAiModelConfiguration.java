package io.elbetix.resource.ai_model.configuration;

import io.elbetix.inference.api.embedding.PoolingMode;
import io.elbetix.resource.api.ResourceConfiguration;

/**
 * A text embedding AI model resource configuration
 */
public record TextEmbeddingAiModelConfiguration(
    EmbeddingModelConfiguration model,
    PoolingMode poolingMode,
    Boolean padding
) implements ResourceConfiguration {}
