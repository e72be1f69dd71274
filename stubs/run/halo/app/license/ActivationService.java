// Stand-in for the licence service: the licence server behind it can't be had here,
// so no licence is ever active. Only a test's own mock may answer otherwise.
package run.halo.app.license;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Tells whether a licence is active; this stand-in always refuses.
 */
@Component
public class ActivationService {

    public Mono<Boolean> hasActive() {
        return Mono.just(false);
    }
}
