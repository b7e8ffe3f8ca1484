/*
 * Runs text embedding through an inference client that is built from the resource configuration.
 * buildInferenceServiceClient puts the chosen model's name, file paths and sequence limit into one
 * config map, together with the pooling and padding settings, and passes it to an
 * EmbeddingInferenceServiceClient. invokeModel sends each prompt through the inherited
 * inferenceServiceClient and turns the embedding and token count it gets back into an
 * EmbeddingResult.
 */
package io.elbetix.resource.ai_model;

import io.elbetix.inference.api.embedding.EmbeddingTokenCount;
import io.elbetix.inference.api.service.InferenceFormat;
import io.elbetix.inference.api.service.InferenceType;
import io.elbetix.resource.ai_model.api.AiTextModelResource;
import io.elbetix.resource.ai_model.api.InferenceServiceClient;
import io.elbetix.resource.ai_model.api.model.PromptInput;
import io.elbetix.resource.ai_model.api.result.EmbeddingResult;
import io.elbetix.resource.ai_model.client.EmbeddingInferenceServiceClient;
import io.elbetix.resource.ai_model.configuration.TextEmbeddingAiModelConfiguration;
import io.reactivex.rxjava3.core.Single;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContextAware;

/**
 * A resource embedding AI model
 */
@Slf4j
public class TextEmbeddingAiModelResource extends AiTextModelResource<TextEmbeddingAiModelConfiguration, EmbeddingTokenCount, EmbeddingResult> implements ApplicationContextAware {

    private static final String MODEL_NAME = "modelName";

    @Override
    public Single<EmbeddingResult> invokeModel(final PromptInput promptInput) {
        // An error from infer skips the map step, so the caller receives it as an error of the
        // returned Single.
        return inferenceServiceClient
            .infer(promptInput)
            .map(result -> new EmbeddingResult(result.embedding(), result.tokenCount()));
    }

    @Override
    protected InferenceServiceClient<PromptInput, EmbeddingTokenCount> buildInferenceServiceClient() {
        // Map.of rejects null values, so a configuration without poolingMode or padding makes this
        // throw NullPointerException and no client is built.
        return new EmbeddingInferenceServiceClient(
            vertx,
            Map.of(
                MODEL_NAME,
                getModelName(),
                "inferenceFormat",
                InferenceFormat.ONNX_BERT,
                "inferenceType",
                InferenceType.EMBEDDING,
                "modelPath",
                configuration().model().modelFile(),
                "tokenizerPath",
                configuration().model().tokenizerFile(),
                "poolingMode",
                configuration().poolingMode(),
                "padding",
                configuration().padding(),
                "maxSequenceLength",
                configuration().model().maxSequenceLength()
            )
        );
    }

    @Override
    protected String getModelName() {
        return configuration().model().modelName();
    }
}
