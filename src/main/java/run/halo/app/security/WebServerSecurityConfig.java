/*
 * Assembles the single reactive security filter chain: each SecurityConfigurer bean edits the
 * shared ServerHttpSecurity builder first, then every exchange is permitted, with anonymous and
 * HTTP Basic authentication enabled before building.
 */
package run.halo.app.security;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;

import run.halo.app.security.authentication.SecurityConfigurer;

/**
 * Builds the website's security filter chain from the security configurers, in their order.
 */
@Configuration
public class WebServerSecurityConfig {

    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http,
        ObjectProvider<SecurityConfigurer> securityConfigurers) {
        // Configurers run in @Order or Ordered sequence before the catch-all below, so any
        // matchers they register come ahead of anyExchange, which must come last.
        securityConfigurers.orderedStream().forEach(configurer -> configurer.configure(http));
        return http.authorizeExchange(spec -> spec.anyExchange().permitAll())
            .anonymous(Customizer.withDefaults())
            .httpBasic(Customizer.withDefaults())
            .build();
    }
}
