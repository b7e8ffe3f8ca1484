package io.elbetix.stubs;

import io.reactivex.rxjava3.core.Single;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpServer;
import io.vertx.rxjava3.core.http.HttpServerRequest;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the schema registry and its sign-in service, which are not rebuilt here. It
 * serves, under any base path, {@code .../groups/{g}/artifacts/{a}/versions/{v}/content} and
 * {@code .../references} (a JSON array, [] when the file is absent) from a folder of that layout,
 * and 404 for what the folder lacks. Given a username and password it requires them as basic
 * auth. Given a client id and secret it serves a client-credentials token endpoint at
 * {@code /token} and requires one of its own unexpired tokens as bearer token.
 *
 * <p>Run: {@code RegistryStandIn <folder> <port> [basic <username> <password> | oidc <clientId> <clientSecret>]}
 */
public class RegistryStandIn implements Handler<HttpServerRequest> {

    private static final long TOKEN_TTL_SECONDS = 300;

    private final Path folder;
    private final String basicAuthorization;
    private final String clientAuthorization;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    public RegistryStandIn(Path folder, String mode, String user, String secret) {
        this.folder = folder.toAbsolutePath().normalize();
        String credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + secret).getBytes(StandardCharsets.UTF_8));
        this.basicAuthorization = "basic".equals(mode) ? credentials : null;
        this.clientAuthorization = "oidc".equals(mode) ? credentials : null;
    }

    public static void main(String[] args) {
        new RegistryStandIn(Path.of(args[0]), args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null)
            .listen(Vertx.vertx(), Integer.parseInt(args[1]))
            .subscribe(server -> System.out.println("Registry stand-in listening on 127.0.0.1:" + server.actualPort()), Throwable::printStackTrace);
    }

    public Single<HttpServer> listen(Vertx vertx, int port) {
        return vertx.createHttpServer().requestHandler(this).rxListen(port, "127.0.0.1");
    }

    /** Forgets every token issued so far, so that a client's cached token is refused. */
    public void forgetTokens() {
        tokens.clear();
    }

    @Override
    public void handle(HttpServerRequest request) {
        String authorization = request.getHeader("Authorization");
        if (clientAuthorization != null && request.path().endsWith("/token")) {
            request.setExpectMultipart(true).endHandler(ignored -> issueToken(request, authorization));
            return;
        }
        if (!authorized(authorization)) {
            request.response().setStatusCode(401).end();
            return;
        }
        int at = request.path().indexOf("/groups/");
        String[] parts = at < 0 ? new String[0] : request.path().substring(at + 1).split("/");
        if (parts.length != 7 || !"artifacts".equals(parts[2]) || !"versions".equals(parts[4])) {
            request.response().setStatusCode(404).end();
            return;
        }
        Path version = folder;
        for (int i = 0; i < 6; i++) {
            version = version.resolve(URLDecoder.decode(parts[i], StandardCharsets.UTF_8));
        }
        Path file = version.resolve(parts[6]).normalize();
        try {
            if (!file.startsWith(folder) || !Files.isRegularFile(version.resolve("content"))) {
                request.response().setStatusCode(404).end();
            } else if ("content".equals(parts[6])) {
                request.response().end(Files.readString(file));
            } else if ("references".equals(parts[6])) {
                request.response().putHeader("Content-Type", "application/json").end(Files.isRegularFile(file) ? Files.readString(file) : "[]");
            } else {
                request.response().setStatusCode(404).end();
            }
        } catch (IOException e) {
            request.response().setStatusCode(500).end(e.getMessage());
        }
    }

    private boolean authorized(String authorization) {
        if (basicAuthorization != null) {
            return basicAuthorization.equals(authorization);
        }
        if (clientAuthorization != null) {
            Long expiresAt = authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
            return expiresAt != null && expiresAt > System.currentTimeMillis();
        }
        return true;
    }

    private void issueToken(HttpServerRequest request, String authorization) {
        if (!clientAuthorization.equals(authorization) || !"client_credentials".equals(request.getFormAttribute("grant_type"))) {
            request.response().setStatusCode(401).end("{\"error\":\"invalid_client\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + TOKEN_TTL_SECONDS * 1000);
        request
            .response()
            .putHeader("Content-Type", "application/json")
            .end(new JsonObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", TOKEN_TTL_SECONDS).encode());
    }
}
