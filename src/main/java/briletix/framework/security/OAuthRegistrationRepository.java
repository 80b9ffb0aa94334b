/*
 * Builds every OAuth client registration from OAuthProperties once, in the constructor, and hands
 * them by registration id to Spring Security's OAuth2 login. Each configured registration also
 * adds a login entry to AuthenticationProviders that points at /oauth2/authorization/<name>, the
 * path where Spring starts the authorization-code redirect for that id. The map is filled only in
 * the constructor and only read afterwards.
 */
package briletix.framework.security;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.stereotype.Component;

/**
 * Only created when briletix.security.oauth.enabled is "true"; otherwise no OAuth client
 * registrations exist.
 */
@Component
@ConditionalOnProperty(prefix = "briletix.security.oauth", name = "enabled", havingValue = "true")
public class OAuthRegistrationRepository implements ClientRegistrationRepository {

    /**
     * Keyed by registration id, which is the configured name.
     */
    private final Map<String, ClientRegistration> registrations;

    public OAuthRegistrationRepository(OAuthProperties properties, AuthenticationProviders authenticationProviders) {
        // The merge function keeps the first entry, so with two registrations named "google" the
        // second is dropped from the map.
        this.registrations = properties.getRegistrations().stream()
                .map(this::getOauthRegistration)
                .collect(Collectors.toMap(ClientRegistration::getRegistrationId, Function.identity(), (a, b) -> a, ConcurrentHashMap::new));

        // This loops over the raw properties again, so a duplicated name still adds one login
        // method per entry.
        properties.getRegistrations().forEach(registration -> authenticationProviders.addMethod(
                new AuthenticationMethod(
                        registration.getName(),
                        "/oauth2/authorization/" + registration.getName(),
                        registration.getIcon(),
                        registration.getDisplayName(),
                        "oauth2"
                )
        ));
    }

    /**
     * Returns null when no registration has that id.
     */
    public ClientRegistration findByRegistrationId(String registrationId) {
        return this.registrations.get(registrationId);
    }

    /**
     * Every registration uses the authorization-code grant. The redirect template is filled in per
     * request, so registration "google" redirects to <base url>/login/oauth2/code/google. A scope
     * of "openid profile email" becomes [openid, profile, email], and a double space yields an
     * empty scope entry.
     */
    private ClientRegistration getOauthRegistration(OAuthRegistrationProperties properties) {
        return ClientRegistration.withRegistrationId(properties.getName())
                .clientId(properties.getClientId())
                .clientSecret(properties.getClientSecret())
                .authorizationUri(properties.getAuthorizationUri())
                .tokenUri(properties.getTokenUri())
                .userInfoUri(properties.getUserInfoUri())
                .userNameAttributeName(properties.getNameAttributeKey())
                .jwkSetUri(properties.getJwkSetUri())
                .clientAuthenticationMethod(properties.getClientAuthenticationMethod())
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .redirectUri("{baseUrl}/login/oauth2/code/{registrationId}")
                .scope(Arrays.stream(properties.getScope().split(" ")).toList())
                .build();
    }
}
