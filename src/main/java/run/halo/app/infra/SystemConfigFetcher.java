/*
 * Lazily binds properties under halo.system plus the key, read from the Spring environment, onto
 * the given type.
 */
package run.halo.app.infra;

import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Fetches a group of the system settings from the program's settings under `halo.system`.
 */
@Component
public class SystemConfigFetcher {

    private final Environment environment;

    public SystemConfigFetcher(Environment environment) {
        this.environment = environment;
    }

    public <T> Mono<T> fetch(String key, Class<T> type) {
        // No matching properties yields null, which fromCallable emits as an empty Mono rather
        // than an error.
        return Mono.fromCallable(() -> Binder.get(environment)
            .bind("halo.system." + key, type)
            .orElse(null));
    }
}
