/*
 * Turns a PromptInput into an inference request and decodes the event-bus reply into an
 * EmbeddingTokenCount. buildInferRequest puts the prompt text under the "input" key with the INFER
 * action. handleResult parses the reply's Buffer body as JSON.
 */
package io.elbetix.resource.ai_model.client;

import io.elbetix.inference.api.embedding.EmbeddingTokenCount;
import io.elbetix.inference.api.service.InferenceAction;
import io.elbetix.inference.api.service.InferenceRequest;
import io.elbetix.resource.ai_model.api.InferenceServiceClient;
import io.elbetix.resource.ai_model.api.model.PromptInput;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.Json;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.eventbus.Message;

import java.util.Map;

/**
 * An embedding inference service client.
 */
public class EmbeddingInferenceServiceClient extends InferenceServiceClient<PromptInput, EmbeddingTokenCount> {

    public EmbeddingInferenceServiceClient(Vertx vertx, final Map<String, Object> config) {
        super(vertx, config);
    }

    @Override
    protected EmbeddingTokenCount handleResult(final Message<Buffer> message) {
        // Decoding throws if the body is not JSON that maps to EmbeddingTokenCount.
        return Json.decodeValue(message.body(), EmbeddingTokenCount.class);
    }

    @Override
    protected InferenceRequest buildInferRequest(PromptInput input) {
        // Map.of makes a null prompt content throw here.
        return new InferenceRequest(
            InferenceAction.INFER,
            Map.of("input", input.promptContent())
        );
    }
}
