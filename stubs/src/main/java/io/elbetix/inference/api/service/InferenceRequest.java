package io.elbetix.inference.api.service;

import java.util.Map;

/**
 * Stand-in for the inference service's event bus request.
 */
public record InferenceRequest(InferenceAction action, Map<String, Object> payload) {}
