package io.elbetix.resource.api;

/**
 * Stand-in for the gateway's resource configuration marker type.
 */
public interface ResourceConfiguration {}
