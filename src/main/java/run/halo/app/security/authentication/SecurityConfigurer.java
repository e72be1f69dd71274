package run.halo.app.security.authentication;

import org.springframework.security.config.web.server.ServerHttpSecurity;

/**
 * Configures a part of the website's security.
 */
public interface SecurityConfigurer {

    /**
     * Called in bean order before the chain's final permit-all rule.
     */
    void configure(ServerHttpSecurity http);
}
