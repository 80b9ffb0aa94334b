/*
 * Decides access for the framework's built-in endpoints before any database-backed rules apply.
 * Login, mobile app, auth provider, favicon and error paths are allowed for everyone. /me and
 * /logout are allowed only for a non-anonymous, authenticated caller. Any other request gets null,
 * so other managers decide.
 */
package briletix.framework.security;

import java.util.function.Supplier;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.stereotype.Component;

@Component
public class InfrastructureAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {

  /**
   * These paths are checked before the authentication supplier is called, so they pass even when
   * no authentication has been resolved.
   */
  private final RequestMatcher anonymousRequestMatchers = new OrRequestMatcher(
    new AntPathRequestMatcher("/login"),
    new AntPathRequestMatcher("/mobileapp/**"),
    new AntPathRequestMatcher("/authproviders"),
    new AntPathRequestMatcher("/favicon.ico"),
    new AntPathRequestMatcher("/error"));

  private final RequestMatcher authenticatedRequestMatchers = new OrRequestMatcher(
    new AntPathRequestMatcher("/me"),
    new AntPathRequestMatcher("/logout"));

  @Override
  public AuthorizationDecision check(Supplier<Authentication> authentication, RequestAuthorizationContext context) {
    if (anonymousRequestMatchers.matches(context.getRequest())) {
      return new AuthorizationDecision(true);
    }

    Authentication autenticationToken = authentication.get();
    boolean isAnonymous = autenticationToken instanceof AnonymousAuthenticationToken;
    // Spring marks AnonymousAuthenticationToken as authenticated, so the instanceof test is what
    // keeps anonymous callers away from /me and /logout.
    boolean isAuthenticaded = autenticationToken.isAuthenticated() && !isAnonymous;
    if (isAuthenticaded && authenticatedRequestMatchers.matches(context.getRequest())) {
      return new AuthorizationDecision(true);
    }

    return null;
  }

}
