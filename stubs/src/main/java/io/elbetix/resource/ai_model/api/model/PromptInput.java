package io.elbetix.resource.ai_model.api.model;

/**
 * Stand-in for the gateway's text prompt input.
 */
public record PromptInput(String promptContent) {}
