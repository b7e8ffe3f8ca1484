/*
 * Starts a text embedding resource with TextEmbeddingExample.start, using a JSON configuration on
 * a fresh Vert.x instance, and calls it with blocking waits. One test checks the token count, the
 * vector length, that equal prompts give equal vectors and that different prompts give different
 * ones; the other checks that a configuration without the padding flag is refused.
 */
package io.elbetix.examples;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.elbetix.resource.ai_model.TextEmbeddingAiModelResource;
import io.elbetix.resource.ai_model.api.model.PromptInput;
import io.elbetix.resource.ai_model.api.result.EmbeddingResult;
import io.vertx.rxjava3.core.Vertx;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TextEmbeddingExampleTest {

    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * Vert.x, which closeVertx then shuts down.
     */
    private final Vertx vertx = Vertx.vertx();

    @AfterEach
    void closeVertx() {
        // Blocks until the close finishes, so one test's Vert.x is shut down before the next test
        // starts.
        vertx.close().blockingAwait();
    }

    @Test
    void embedsTextThroughTheInferenceService() throws Exception {
        TextEmbeddingAiModelResource resource = TextEmbeddingExample.start(
            vertx,
            "{\"model\":{\"type\":\"XENOVA_BGE_SMALL_EN_V1_5\"},\"poolingMode\":\"MEAN\",\"padding\":true}"
        );

        EmbeddingResult fox = resource.invokeModel(new PromptInput("The quick brown fox")).blockingGet();
        // Sends the same prompt a second time to check that the embedding is repeatable.
        EmbeddingResult again = resource.invokeModel(new PromptInput("The quick brown fox")).blockingGet();
        EmbeddingResult hello = resource.invokeModel(new PromptInput("Hello, world!")).blockingGet();

        // Six tokens are the four words plus the [CLS] and [SEP] markers that a BERT-style
        // tokenizer adds; 384 is the vector size of the bge-small model.
        assertEquals(6, fox.tokenCount());
        assertEquals(384, fox.embedding().length);
        assertArrayEquals(fox.embedding(), again.embedding());
        assertFalse(Arrays.equals(fox.embedding(), hello.embedding()));
    }

    @Test
    void refusesAConfigurationWithoutPadding() {
        // The configuration is the same apart from the missing "padding" key, so this throw comes
        // from that key alone; start must not fill in a default.
        assertThrows(
            NullPointerException.class,
            () -> TextEmbeddingExample.start(vertx, "{\"model\":{\"type\":\"XENOVA_BGE_SMALL_EN_V1_5\"},\"poolingMode\":\"MEAN\"}")
        );
    }
}
