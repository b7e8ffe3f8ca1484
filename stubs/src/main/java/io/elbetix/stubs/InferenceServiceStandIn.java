package io.elbetix.stubs;

import io.elbetix.inference.api.embedding.EmbeddingTokenCount;
import io.elbetix.inference.api.embedding.PoolingMode;
import io.elbetix.resource.ai_model.api.InferenceServiceClient;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.eventbus.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SplittableRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the ONNX inference service, which is not rebuilt here. A START request hands it a
 * model configuration and gets back the event bus address of that model; each INFER request to
 * that address is answered with an embedding of the input text and its token count. Tokens are
 * the lower-cased words and punctuation between [CLS] and [SEP], capped at the max sequence
 * length; each token gets a vector hashed from the model and the token, shifted by the mean of the
 * sequence so that every position sees its context, and the vectors are pooled by the pooling
 * mode and normalised. Padding tokens would be masked out of the pooling, so padding leaves the
 * result unchanged.
 */
public final class InferenceServiceStandIn {

    private static final int DIMENSION = 384;
    private static final AtomicInteger MODELS = new AtomicInteger();

    private InferenceServiceStandIn() {}

    public static void start(Vertx vertx) {
        vertx.eventBus().<Buffer>consumer(InferenceServiceClient.SERVICE_ADDRESS, message -> handle(message, payload -> {
            String modelName = payload.getString("modelName") + "/" + payload.getString("modelPath");
            PoolingMode poolingMode = PoolingMode.valueOf(payload.getString("poolingMode"));
            int maxSequenceLength = payload.getInteger("maxSequenceLength");
            String address = "inference.model." + MODELS.incrementAndGet();
            vertx.eventBus().<Buffer>consumer(address, request -> handle(request, input ->
                embed(modelName, poolingMode, maxSequenceLength, input.getString("input"))
            ));
            return Buffer.buffer(address);
        }));
    }

    private interface Action {
        Buffer apply(JsonObject payload);
    }

    private static void handle(Message<Buffer> message, Action action) {
        try {
            message.reply(action.apply(new JsonObject(message.body()).getJsonObject("payload")));
        } catch (RuntimeException e) {
            message.fail(500, String.valueOf(e.getMessage()));
        }
    }

    private static Buffer embed(String modelName, PoolingMode poolingMode, int maxSequenceLength, String input) {
        List<String> tokens = new ArrayList<>(List.of("[CLS]"));
        for (String word : input.toLowerCase(Locale.ROOT).split("\\s+|(?=\\p{Punct})|(?<=\\p{Punct})")) {
            if (!word.isEmpty() && tokens.size() < maxSequenceLength - 1) {
                tokens.add(word);
            }
        }
        tokens.add("[SEP]");
        float[][] vectors = new float[tokens.size()][DIMENSION];
        float[] context = new float[DIMENSION];
        for (int t = 0; t < tokens.size(); t++) {
            SplittableRandom random = new SplittableRandom((modelName + "\0" + tokens.get(t)).hashCode());
            for (int d = 0; d < DIMENSION; d++) {
                vectors[t][d] = (float) (random.nextDouble() * 2 - 1);
                context[d] += vectors[t][d] / tokens.size();
            }
        }
        float[] pooled = new float[DIMENSION];
        for (int d = 0; d < DIMENSION; d++) {
            pooled[d] = poolingMode == PoolingMode.MAX ? -Float.MAX_VALUE : 0;
            for (int t = 0; t < tokens.size(); t++) {
                float value = vectors[t][d] + context[d];
                pooled[d] = switch (poolingMode) {
                    case CLS -> t == 0 ? value : pooled[d];
                    case MEAN -> pooled[d] + value / tokens.size();
                    case MAX -> Math.max(pooled[d], value);
                };
            }
        }
        double norm = 0;
        for (float value : pooled) {
            norm += value * value;
        }
        for (int d = 0; d < DIMENSION; d++) {
            pooled[d] /= (float) Math.sqrt(norm);
        }
        return Json.encodeToBuffer(new EmbeddingTokenCount(pooled, tokens.size()));
    }
}
