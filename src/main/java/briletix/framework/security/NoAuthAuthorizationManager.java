package briletix.framework.security;

import java.util.function.Supplier;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.stereotype.Component;

/**
 * Present only when briletix.security.enabled is false, as LegacyPropertyHandler writes for auth
 * type Nenhuma. Every request is then allowed, authenticated or not.
 */
@Component
@ConditionalOnProperty(prefix = "briletix.security", name = "enabled", havingValue = "false")
public class NoAuthAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {
    @Override
    public AuthorizationDecision check(Supplier<Authentication> authentication, RequestAuthorizationContext object) {
        return new AuthorizationDecision(true);
    }
}
