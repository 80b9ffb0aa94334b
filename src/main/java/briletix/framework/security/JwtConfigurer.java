/*
 * Sets up the token login filter. The filter is a JwtAuthenticationFilter bound to "/auth", and
 * only POST requests to that path trigger login. During init it places that filter and a
 * JwtAuthenticationTokenFilter ahead of UsernamePasswordAuthenticationFilter.
 */
package briletix.framework.security;

import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.config.annotation.web.configurers.AbstractAuthenticationFilterConfigurer;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class JwtConfigurer<H extends HttpSecurityBuilder<H>> extends
        AbstractAuthenticationFilterConfigurer<H, JwtConfigurer<H>, JwtAuthenticationFilter> {

    public JwtConfigurer() {
        super(new JwtAuthenticationFilter(), "/auth");
    }

    @Override
    public void init(H http) throws Exception {
        // Must run first: the base init sets up the login URL and handlers on the filter before it
        // is added to the chain.
        super.init(http);

        http.addFilterBefore(getAuthenticationFilter(), UsernamePasswordAuthenticationFilter.class);
        http.addFilterBefore(new JwtAuthenticationTokenFilter(), UsernamePasswordAuthenticationFilter.class);
    }

    @Override
    protected RequestMatcher createLoginProcessingUrlMatcher(String loginProcessingUrl) {
        // Limits login to POST, so a GET /auth does not attempt authentication.
        return new AntPathRequestMatcher(loginProcessingUrl, "POST");
    }
}
