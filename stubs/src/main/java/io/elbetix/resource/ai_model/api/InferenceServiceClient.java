package io.elbetix.resource.ai_model.api;

import io.elbetix.inference.api.service.InferenceAction;
import io.elbetix.inference.api.service.InferenceRequest;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.Json;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.eventbus.Message;

import java.util.Map;

/**
 * Stand-in for the gateway's inference service client. The first call hands the model
 * configuration to the inference service, which answers with the address of the started model;
 * every request then goes to that address over the event bus.
 */
public abstract class InferenceServiceClient<I, T> {

    public static final String SERVICE_ADDRESS = "inference.service";

    private final Vertx vertx;
    private final Single<String> modelAddress;

    protected InferenceServiceClient(Vertx vertx, Map<String, Object> config) {
        this.vertx = vertx;
        this.modelAddress = vertx
            .eventBus()
            .<Buffer>rxRequest(SERVICE_ADDRESS, Json.encodeToBuffer(new InferenceRequest(InferenceAction.START, config)))
            .map(reply -> reply.body().toString())
            .cache();
    }

    public Single<T> infer(I input) {
        return modelAddress
            .flatMap(address -> vertx.eventBus().<Buffer>rxRequest(address, Json.encodeToBuffer(buildInferRequest(input))))
            .map(this::handleResult);
    }

    protected abstract InferenceRequest buildInferRequest(I input);

    protected abstract T handleResult(Message<Buffer> message);
}
