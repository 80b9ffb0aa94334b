/*
 * Wires the token login into Spring Security when briletix.security.token.enabled is "true". The
 * customizer exempts /auth and the X_AUTH_TOKEN matcher from CSRF checks. It then applies
 * JwtConfigurer with the token success handler and the API failure handler. A nested authorization
 * manager grants access to every request matching /auth and abstains on all others.
 */
package briletix.framework.security;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.apachecommons.CommonsLog;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.stereotype.Component;

@Component
@CommonsLog
@RequiredArgsConstructor
@ConditionalOnProperty(prefix = "briletix.security.token", name = "enabled", havingValue = "true")
public class JwtConfiguration {

  private final JwtAuthenticationSuccessHandler authenticationSuccessHandler;
  private final ApiAuthenticationFailureHandler authenticationFailureHandler;

  /**
   * Shared by the CSRF exemption and the authorization manager; it matches /auth for any HTTP
   * method.
   */
  public static final RequestMatcher AUTH_MATCHER = new AntPathRequestMatcher("/auth");

  @Bean
  public HttpSecurityCustomizer jwtCustomizer() {
    return http -> {
      // Requests matched here are not rejected for lacking a CSRF token.
      http.csrf(csrf -> csrf.ignoringRequestMatchers(AUTH_MATCHER, SecuritySupport.X_AUTH_TOKEN));

      JwtConfigurer<HttpSecurity> configurer = new JwtConfigurer<>();
      // Applying the configurer runs its init, which installs the login and token filters; the
      // handlers set here are what the login filter calls on success or failure.
      http.with(configurer, jwtConfigurer -> jwtConfigurer.successHandler(authenticationSuccessHandler).failureHandler(authenticationFailureHandler));
    };
  }

  @Component
  public static class JwtAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {

    private final RequestMatcher requestMatchers = new OrRequestMatcher(AUTH_MATCHER);

    @Override
    public AuthorizationDecision check(Supplier<Authentication> authentication, RequestAuthorizationContext object) {
      if(requestMatchers.matches(object.getRequest())) {
        return new AuthorizationDecision(true);
      }
      // Returning null gives no decision, leaving the request to whatever other authorization
      // rules apply.
      return null;
    }
  }

}
