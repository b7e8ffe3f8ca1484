package io.elbetix.resource.schema_registry.api;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the gateway's import closure builder: fetches an artifact and, recursively, every
 * artifact it references, each coordinate once, within the closure limits.
 */
public class ArtifactSchemaClosureBuilder {

    private final ArtifactSchemaFetcher fetcher;
    private final ArtifactSchemaClosureLimits limits;

    public ArtifactSchemaClosureBuilder(ArtifactSchemaFetcher fetcher, ArtifactSchemaClosureLimits limits) {
        this.fetcher = fetcher;
        this.limits = limits;
    }

    /**
     * Empty when the root artifact is missing; an error when a referenced one is missing or a
     * limit is passed.
     */
    public Maybe<ArtifactSchemaBundle> build(String groupId, String artifactId, String version) {
        return Maybe.defer(() -> {
            Walk walk = new Walk();
            ArtifactReference root = new ArtifactReference(groupId, artifactId, version, null);
            return walk
                .content(root)
                .flatMap(content -> walk.imports(root, 1).andThen(Maybe.just(new ArtifactSchemaBundle(content, walk.references))));
        })
            .timeout(limits.totalFetchTimeoutMs(), TimeUnit.MILLISECONDS)
            .onErrorResumeNext(error ->
                Maybe.error(
                    error instanceof TimeoutException
                        ? new SchemaLoadException("Schema closure fetch time exceeded for " + groupId + ":" + artifactId + ":" + version, error)
                        : error
                )
            );
    }

    private final class Walk {

        private final Map<String, String> references = new LinkedHashMap<>();
        private final Set<String> visited = new HashSet<>();
        private long bytes;

        private Maybe<String> content(ArtifactReference artifact) {
            visited.add(key(artifact));
            if (visited.size() > limits.maxArtifacts()) {
                return Maybe.error(new SchemaLoadException("Schema closure has more than " + limits.maxArtifacts() + " artifacts"));
            }
            return fetcher
                .fetchContent(artifact.groupId(), artifact.artifactId(), artifact.version())
                .timeout(limits.perArtifactFetchTimeoutMs(), TimeUnit.MILLISECONDS)
                .map(content -> {
                    bytes += content.getBytes(StandardCharsets.UTF_8).length;
                    if (bytes > limits.maxBytes()) {
                        throw new SchemaLoadException("Schema closure is larger than " + limits.maxBytes() + " bytes");
                    }
                    return content;
                });
        }

        private Completable imports(ArtifactReference artifact, int depth) {
            return fetcher
                .fetchReferences(artifact.groupId(), artifact.artifactId(), artifact.version())
                .timeout(limits.perArtifactFetchTimeoutMs(), TimeUnit.MILLISECONDS)
                .flatMapCompletable(refs ->
                    Flowable.fromIterable(refs).concatMapCompletable(ref -> {
                        if (visited.contains(key(ref))) {
                            return Completable.complete();
                        }
                        if (depth > limits.maxImportDepth()) {
                            return Completable.error(new SchemaLoadException("Schema imports are deeper than " + limits.maxImportDepth()));
                        }
                        return content(ref)
                            .switchIfEmpty(Single.error(() -> new SchemaLoadException("Referenced artifact not found: " + key(ref))))
                            .flatMapCompletable(content -> {
                                references.putIfAbsent(ref.name(), content);
                                return imports(ref, depth + 1);
                            });
                    })
                );
        }

        private static String key(ArtifactReference artifact) {
            return artifact.groupId() + ":" + artifact.artifactId() + ":" + artifact.version();
        }
    }
}
