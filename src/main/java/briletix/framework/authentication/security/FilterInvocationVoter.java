/*
 * Votes on web requests from the caller's authorities. For every authority it collects the URL
 * patterns of the securable views that ApiManager lists. It splits comma-separated patterns, drops
 * duplicates and turns each into an Ant-style matcher. Administrators are granted everything;
 * anyone else is granted when the request matches any pattern. In every other case the voter
 * abstains and never returns a denial.
 */
package briletix.framework.authentication.security;

import briletix.framework.api.ApiManager;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.stereotype.Component;

/**
 * Registered only when briletix.security.authentication is true or absent.
 */
@ConditionalOnProperty(
        name = "briletix.security.authentication",
        havingValue = "true",
        matchIfMissing = true
)
@Component("securityInvocationVoter")
public class FilterInvocationVoter implements AccessDecisionVoter<FilterInvocation> {
    /**
     * Accepts every configuration attribute, since vote ignores the attribute collection.
     */
    @Override
    public boolean supports(ConfigAttribute attribute) {
        return true;
    }

    @Override
    public boolean supports(Class clazz) {
        return FilterInvocation.class.isAssignableFrom(clazz);
    }

    @Override
    public int vote(Authentication authentication, FilterInvocation filterInvocation, Collection collection) {
        List<RequestMatcher> matchers = authentication.getAuthorities().stream()
                .flatMap(authority -> ApiManager.getSecurableViews(authority.getAuthority()).stream())
                .map(securable -> securable.getStringField("pattern"))
                .flatMap(pattern -> Stream.of(pattern.split(",")))
                .distinct()
                .map(AntPathRequestMatcher::new)
                .collect(Collectors.toList());
        // The administrator name is compared ignoring case, so "ADMINISTRATORS" qualifies too.
        boolean isAdmin = authentication.getAuthorities().stream()
                .filter(a -> "Administrators".equalsIgnoreCase(a.getAuthority()))
                .findFirst()
                .isPresent();
        if (isAdmin) {
            return ACCESS_GRANTED;
        }

        // With no patterns, no OrRequestMatcher is built, since it rejects an empty list; the
        // request falls through to abstain.
        if (!matchers.isEmpty()) {
            RequestMatcher matcher = new OrRequestMatcher(matchers);
            if (matcher.matches(filterInvocation.getRequest())) {
                return ACCESS_GRANTED;
            }
        }

        return ACCESS_ABSTAIN;
    }
}
