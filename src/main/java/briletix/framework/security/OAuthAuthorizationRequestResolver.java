/*
 * Builds OAuth2 authorization requests for login under /oauth2/authorization/{registrationId}
 * through Spring's default resolver, and strips the nonce for any registration configured with
 * removeNonce. Both resolve methods only delegate to the wrapped resolver, which applies the
 * customizer set in the constructor.
 */
package briletix.framework.security;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(prefix = "briletix.security.oauth", name = "enabled", havingValue = "true")
public class OAuthAuthorizationRequestResolver implements OAuth2AuthorizationRequestResolver {
    private final DefaultOAuth2AuthorizationRequestResolver defaultResolver;

    public OAuthAuthorizationRequestResolver(ClientRegistrationRepository clientRegistrationRepository, OAuthProperties properties) {
        var authorizationRequestBaseUri = "/oauth2/authorization";
        defaultResolver = new DefaultOAuth2AuthorizationRequestResolver(clientRegistrationRepository, authorizationRequestBaseUri);
        defaultResolver.setAuthorizationRequestCustomizer(authorizationRequest -> {
            // The customizer receives a builder, so it is built once only to read the registration
            // id. Registrations are matched by name, and when no name matches the nonce is kept.
            var registrationId = authorizationRequest.build().getAttribute("registration_id");
            var removeNonce = properties.getRegistrations().stream()
                    .filter(r -> r.getName().equals(registrationId))
                    .map(OAuthRegistrationProperties::isRemoveNonce)
                    .findFirst()
                    .orElse(false);
            if (removeNonce) {
                // The nonce is held both in the stored request attributes and in the parameters
                // sent to the provider, so both must be cleared.
                authorizationRequest.attributes(attrs -> attrs.remove("nonce"));
                authorizationRequest.additionalParameters(params -> params.remove("nonce"));
            }
        });
    }

    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request) {
        return defaultResolver.resolve(request);
    }

    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request, String clientRegistrationId) {
        return defaultResolver.resolve(request, clientRegistrationId);
    }
}
