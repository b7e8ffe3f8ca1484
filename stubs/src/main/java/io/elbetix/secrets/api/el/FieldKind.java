package io.elbetix.secrets.api.el;

/**
 * Stand-in for the gateway's kinds of secret fields.
 */
public enum FieldKind {
    PASSWORD,
}
