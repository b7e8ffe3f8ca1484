package io.elbetix.secrets.api.el;

/**
 * Stand-in for the gateway's secret access rule for one evaluated field.
 */
public record SecretFieldAccessControl(boolean allowed, FieldKind fieldKind, String fieldName) {}
