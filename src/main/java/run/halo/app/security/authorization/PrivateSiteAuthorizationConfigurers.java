/*
 * Gates public API calls and browser page loads behind login, but only when the activation service
 * reports an active state and the basic system setting requires login for access. Two security
 * configurer beans register the same authorization manager for different request sets. One covers
 * three API path trees and exempts a single SMS send endpoint. The other covers GET requests that
 * explicitly accept HTML. Each check reads both conditions per request.
 */
package run.halo.app.security.authorization;

import java.util.Collections;

import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.ReactiveAuthorizationManager;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.authorization.AuthorizationContext;
import org.springframework.security.web.server.util.matcher.AndServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.MediaTypeServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.NegatedServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.infra.SystemConfigFetcher;
import run.halo.app.infra.SystemSetting;
import run.halo.app.license.ActivationService;
import run.halo.app.security.authentication.SecurityConfigurer;

/**
 * Authorization configurers for private site.
 * <p>
 * This class is used to secure(authorize) for some private resources like APIs, HTML, etc.
 */
@Component
public class PrivateSiteAuthorizationConfigurers {

    private final SystemConfigFetcher environmentFetcher;

    private final ActivationService activationService;

    /**
     * Treats anonymous tokens and a null authentication as not authenticated, so only a real login
     * can pass the check.
     */
    private final AuthenticationTrustResolver authenticationTrustResolver =
        new AuthenticationTrustResolverImpl();

    public PrivateSiteAuthorizationConfigurers(SystemConfigFetcher environmentFetcher,
        ActivationService activationService) {
        this.environmentFetcher = environmentFetcher;
        this.activationService = activationService;
    }

    /**
     * This configurer is used to PERMIT `/apis/api.halo.run/v1alpha1/sms/anonymous/send` request
     * and to protect the remaining public API requests.
     *
     * @return a security configurer
     */
    @Bean
    @Order(-100)
    SecurityConfigurer publicAPIsProtectAuthorizationConfigurer() {
        // The permitAll rule is registered before the broader API patterns so the SMS send path
        // matches it first; swapping the order would let the API wildcard capture it.
        return http -> http.authorizeExchange(spec -> spec
            .pathMatchers("/apis/api.halo.run/v1alpha1/sms/anonymous/send")
            .permitAll())
            // intercept for API requests
            .authorizeExchange(spec -> spec
                .pathMatchers(
                    "/apis/api.halo.run/**",
                    "/apis/api.content.halo.run/**",
                    "/apis/api.plugin.halo.run/**"
                )
                .access(new PrivateSiteAuthorizationManager())
            );
    }

    /**
     * This configurer is used to intercept for HTML requests.
     *
     * @return a security configurer
     */
    @Bean
    @Order(350)
    SecurityConfigurer privateSiteAuthorizationConfigurer() {
        return http -> http.authorizeExchange(spec -> spec
            .matchers(createHtmlMatcher())
            .access(new PrivateSiteAuthorizationManager()));
    }

    /**
     * Builds the matcher for page loads: GET on any path, excluding favicon files, whose Accept
     * header names HTML.
     */
    private static ServerWebExchangeMatcher createHtmlMatcher() {
        ServerWebExchangeMatcher get =
            ServerWebExchangeMatchers.pathMatchers(HttpMethod.GET, "/**");

        ServerWebExchangeMatcher notFavicon =
            new NegatedServerWebExchangeMatcher(
                ServerWebExchangeMatchers.pathMatchers("/favicon.*"));

        MediaTypeServerWebExchangeMatcher html =
            new MediaTypeServerWebExchangeMatcher(MediaType.TEXT_HTML);
        html.setIgnoredMediaTypes(Collections.singleton(MediaType.ALL));

        return new AndServerWebExchangeMatcher(get, notFavicon, html);
    }

    /**
     * Inner (non-static) class so it can reach the outer instance's activation service, settings
     * fetcher and trust resolver.
     */
    class PrivateSiteAuthorizationManager
        implements ReactiveAuthorizationManager<AuthorizationContext> {

        @Override
        public Mono<AuthorizationDecision> check(Mono<Authentication> authentication,
            AuthorizationContext context) {
            // When activation is inactive or login is not required, a filter drops the value and
            // the chain completes empty without a decision. Only when both are true is the
            // authentication mapped to a decision, granted exactly when the user is authenticated.
            // An empty authentication Mono likewise yields no decision.
            return activationService.hasActive()
                .filter(has -> has)
                .flatMap(has -> isLoginRequired())
                .filter(required -> required)
                .flatMap(required -> authentication.map(authenticationTrustResolver::isAuthenticated)
                    .map(AuthorizationDecision::new));
        }

        private Mono<Boolean> isLoginRequired() {
            // A missing "basic" settings group defaults to false, so login is not required when
            // the setting is absent.
            return environmentFetcher.fetch("basic", SystemSetting.Basic.class)
                .map(SystemSetting.Basic::isLoginRequiredForAccess)
                .defaultIfEmpty(false);
        }
    }
}
