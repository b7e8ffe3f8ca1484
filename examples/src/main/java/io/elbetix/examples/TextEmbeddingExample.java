/*
 * Starts InferenceServiceStandIn on a Vertx instance, then creates the embedding resource through
 * Gateway.create with that Vertx as the only bean, sets its JSON configuration and starts it. Each
 * text argument is then embedded one at a time, and its token count, vector length and first four
 * components are printed.
 */
package io.elbetix.examples;

import io.elbetix.resource.ai_model.TextEmbeddingAiModelResource;
import io.elbetix.resource.ai_model.api.model.PromptInput;
import io.elbetix.resource.ai_model.api.result.EmbeddingResult;
import io.elbetix.resource.ai_model.configuration.TextEmbeddingAiModelConfiguration;
import io.elbetix.stubs.InferenceServiceStandIn;
import io.vertx.core.json.Json;
import io.vertx.rxjava3.core.Vertx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Starts the text embedding resource as the gateway would, beside the inference service
 * stand-in, and embeds each text given after the configuration file.
 *
 * <p>Run: {@code TextEmbeddingExample <configuration file> <text>...}
 */
public final class TextEmbeddingExample {

    private TextEmbeddingExample() {}

    public static void main(String[] args) {
        Vertx vertx = Vertx.vertx();
        try {
            // args[0] names the configuration file; a missing argument or an unreadable file lands
            // in the catch below, which prints the exception on one line.
            TextEmbeddingAiModelResource resource = start(vertx, Files.readString(Path.of(args[0])));
            for (int i = 1; i < args.length; i++) {
                EmbeddingResult result = resource.invokeModel(new PromptInput(args[i])).blockingGet();
                // Arrays.copyOf pads with zeros when the vector has fewer than four components, so
                // a short embedding still prints four values.
                System.out.printf(
                    "\"%s\": %d tokens, %d dimensions, %s...%n",
                    args[i],
                    result.tokenCount(),
                    result.embedding().length,
                    Arrays.toString(Arrays.copyOf(result.embedding(), 4))
                );
            }
            // Reached only when every text was embedded, since the catch lies outside the loop;
            // finally closes Vertx in every case.
            resource.stop();
        } catch (Exception e) {
            System.out.println("Error: " + e);
        } finally {
            vertx.close().blockingAwait();
        }
    }

    static TextEmbeddingAiModelResource start(Vertx vertx, String configurationJson) throws Exception {
        InferenceServiceStandIn.start(vertx);
        // vertx is the only bean, so the resource is offered no node configuration, cache manager
        // or deployment context, unlike the schema registry example.
        TextEmbeddingAiModelResource resource = Gateway.create(TextEmbeddingAiModelResource.class, vertx);
        resource.setConfiguration(Json.decodeValue(configurationJson, TextEmbeddingAiModelConfiguration.class));
        resource.start();
        return resource;
    }
}
