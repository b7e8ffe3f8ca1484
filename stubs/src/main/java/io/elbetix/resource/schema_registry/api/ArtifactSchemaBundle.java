package io.elbetix.resource.schema_registry.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the gateway's schema bundle: the root schema's content and each referenced
 * schema's content by its reference name.
 */
public record ArtifactSchemaBundle(String content, Map<String, String> references) {
    /**
     * SHA-256 over the root content and every reference name and content, in name order.
     */
    public String digest() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(content.getBytes(StandardCharsets.UTF_8));
            new TreeMap<>(references).forEach((name, schema) -> {
                md.update((byte) 0);
                md.update(name.getBytes(StandardCharsets.UTF_8));
                md.update((byte) 0);
                md.update(schema.getBytes(StandardCharsets.UTF_8));
            });
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
