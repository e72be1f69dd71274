/*
 * Sends real HTTP requests through the booted application to check the private-site rule: with
 * login required, anonymous HTML page and content API requests get 401 only while the mocked
 * ActivationService reports an active licence, and otherwise fall through to 404. Base shares the
 * client, the mock and the request helpers, and the nested classes choose the login setting.
 */
package run.halo.app.security.authorization;

import static org.mockito.Mockito.when;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.reactive.AutoConfigureWebTestClient;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.core.publisher.Mono;

import run.halo.app.license.ActivationService;

class PrivateSiteAuthorizationConfigurersTest {

    /**
     * The fixed password lets a request log in as Spring Boot's default user with HTTP Basic.
     */
    @SpringBootTest(properties = {"halo.system.basic.login-required-for-access=true",
        "spring.security.user.password=secret"})
    @AutoConfigureWebTestClient
    abstract static class Base {

        @Autowired
        WebTestClient webClient;

        @MockitoBean
        ActivationService activationService;

        // Stubs hasActive before each request; the stub persists for the rest of the test.
        WebTestClient.ResponseSpec getPage(boolean active) {
            when(activationService.hasActive()).thenReturn(Mono.just(active));
            return webClient.get().uri("/posts").accept(MediaType.TEXT_HTML).exchange();
        }

        void getApi(boolean active, int status) {
            when(activationService.hasActive()).thenReturn(Mono.just(active));
            webClient.get().uri("/apis/api.content.halo.run/v1alpha1/posts").exchange()
                .expectStatus().isEqualTo(status);
        }
    }

    @Nested
    class LoginRequired extends Base {

        @Test
        void refusesAnonymousOnlyWhileLicenceIsActive() {
            getPage(true).expectStatus().isUnauthorized();
            getApi(true, 401);
            // The SMS path, sent while the stub still says active, gets 404 rather than 401.
            webClient.get().uri("/apis/api.halo.run/v1alpha1/sms/anonymous/send").exchange()
                .expectStatus().isNotFound();
            // Favicon, JSON-accepting and Basic-authenticated requests all pass the check and
            // reach 404.
            webClient.get().uri("/favicon.ico").accept(MediaType.TEXT_HTML).exchange()
                .expectStatus().isNotFound();
            webClient.get().uri("/posts").accept(MediaType.APPLICATION_JSON).exchange()
                .expectStatus().isNotFound();
            webClient.get().uri("/posts").accept(MediaType.TEXT_HTML)
                .headers(headers -> headers.setBasicAuth("user", "secret")).exchange()
                .expectStatus().isNotFound();
        }

        @Test
        void letsAnonymousInWithoutLicence() {
            getPage(false).expectStatus().isNotFound();
        }
    }

    @Nested
    @SpringBootTest(properties = "halo.system.basic.login-required-for-access=false")
    class LoginNotRequired extends Base {

        @Test
        void letsAnonymousIn() {
            // An active licence alone does not refuse anonymous API access once the flag is off.
            getApi(true, 404);
        }
    }
}
