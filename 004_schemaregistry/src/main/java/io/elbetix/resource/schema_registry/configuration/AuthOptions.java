package io.elbetix.resource.schema_registry.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Credentials for the registry: none, BASIC (username, password) or OIDC client credentials
 * (clientId, clientSecret, tokenEndpoint, optional scope).
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class AuthOptions {

    public enum AuthMode {
        NONE,
        BASIC,
        OIDC,
    }

    @Builder.Default
    private AuthMode mode = AuthMode.NONE;

    private String username;
    private String password;
    private String clientId;
    private String clientSecret;
    private String tokenEndpoint;
    private String scope;
}
