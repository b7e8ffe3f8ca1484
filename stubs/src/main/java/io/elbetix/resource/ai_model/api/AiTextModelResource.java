package io.elbetix.resource.ai_model.api;

import io.elbetix.resource.ai_model.api.model.PromptInput;
import io.elbetix.resource.api.Resource;
import io.elbetix.resource.api.ResourceConfiguration;
import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.core.Vertx;

import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the gateway's AI text model resource API: at start it takes the Vertx bean from
 * the application context and builds the inference service client.
 */
public abstract class AiTextModelResource<C extends ResourceConfiguration, T, R> extends Resource<C> {

    protected Vertx vertx;
    protected InferenceServiceClient<PromptInput, T> inferenceServiceClient;
    private ApplicationContext applicationContext;

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    protected void doStart() throws Exception {
        vertx = applicationContext.getBean(Vertx.class);
        inferenceServiceClient = buildInferenceServiceClient();
    }

    public abstract Single<R> invokeModel(PromptInput input);

    protected abstract InferenceServiceClient<PromptInput, T> buildInferenceServiceClient();

    protected abstract String getModelName();
}
