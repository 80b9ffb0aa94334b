/*
 * Grants access to a request when the caller's authorities link to securable views whose URL
 * patterns match it, or when any authority is named Administrators. For each authority it asks
 * ApiManager for the securable views and reads their "pattern" field. Commas split each field into
 * ant patterns, and duplicates are removed. When nothing matches, it returns null, so the decision
 * is left to other authorization managers.
 */
package briletix.framework.security;

import briletix.framework.api.ApiManager;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.stereotype.Component;

/**
 * Active unless briletix.security.enabled is set to something other than true.
 */
@Component
@ConditionalOnProperty(prefix = "briletix.security", name = "enabled", havingValue = "true", matchIfMissing = true)
public class DatabaseAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {

  @Override
  public AuthorizationDecision check(Supplier<Authentication> authentication, RequestAuthorizationContext context) {
    Collection<? extends GrantedAuthority> authorities = authentication.get().getAuthorities();
    List<RequestMatcher> matchers = authorities.stream()
      .flatMap(authority -> ApiManager.getSecurableViews(authority.getAuthority()).stream())
      .map(securable -> securable.getStringField("pattern"))
      .flatMap(pattern -> Stream.of(pattern.split(",")))
      .distinct()
      .map(AntPathRequestMatcher::new)
      .collect(Collectors.toList());
    // The admin check runs after the matchers are built, so the view lookups happen for
    // administrators too. The name comparison ignores case, so "administrators" also qualifies.
    boolean isAdmin = authorities.stream().anyMatch(authority -> "Administrators".equalsIgnoreCase(authority.getAuthority()));
    if (isAdmin) {
      return new AuthorizationDecision(true);
    }
    // OrRequestMatcher needs at least one matcher, so with no patterns this step is skipped.
    if (!matchers.isEmpty()) {
      RequestMatcher matcher = new OrRequestMatcher(matchers);
      if (matcher.matches(context.getRequest())) {
        return new AuthorizationDecision(true);
      }
    }
    // Returning null means no decision, not a denial.
    return null;
  }
}
