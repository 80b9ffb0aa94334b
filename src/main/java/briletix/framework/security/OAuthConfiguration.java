/*
 * Turns on OAuth2 login with the application's success and failure handlers and the nonce-aware
 * request resolver, and adds OIDC back-channel logout. The user service merges ID token claims
 * into the user info attributes. The login filter is post-processed so that each successful login
 * is converted: authorities are looked up from the roles claim, a local user is created on first
 * login, and the stored user is attached as the token's details.
 */
package briletix.framework.security;

import briletix.framework.api.ApiManager;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.Customizer;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.authentication.OAuth2LoginAuthenticationToken;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.userinfo.DefaultOAuth2UserService;
import org.springframework.security.oauth2.client.web.OAuth2LoginAuthenticationFilter;
import org.springframework.stereotype.Component;

/**
 * Wires up OAuth2 login and OIDC back-channel logout when briletix.security.oauth.enabled is true.
 */
@ConditionalOnProperty(prefix = "briletix.security.oauth", name = "enabled", havingValue = "true")
@Component
@AllArgsConstructor
public class OAuthConfiguration {
    private final GrantedAuthorityRepository authorityRepository;
    private final ApiAuthenticationFailureHandler authenticationFailureHandler;
    private final ApiAuthenticationSuccessHandler authenticationSuccessHandler;
    private final ApiUserDetailsManager userDetailsManager;
    private final OAuthAuthorizationRequestResolver authorizationRequestResolver;

    @Bean
    public HttpSecurityCustomizer oauthCustomizer() {
        return http -> http.oauth2Login(configurer -> {
                    configurer.failureHandler(authenticationFailureHandler);
                    configurer.successHandler(authenticationSuccessHandler);
                    configurer.userInfoEndpoint(Customizer.withDefaults());
                    // The post-processor sees every object the login configurer builds, but it
                    // changes only the login filter.
                    configurer.withObjectPostProcessor(this::postProcess);
                    configurer.authorizationEndpoint(endpoint -> endpoint.authorizationRequestResolver(authorizationRequestResolver));
                })
                .oidcLogout(configurer -> configurer.backChannel(Customizer.withDefaults()));
    }

    @Bean
    public OidcUserService oidcUserService() {
        var userService = new OidcUserService();
        var defaultUserService = new DefaultOAuth2UserService();
        // Merges the ID token claims into the user info attributes
        defaultUserService.setAttributesConverter(source -> {
            var requestAttributes = new HashMap<String, Object>();
            if (source instanceof OidcUserRequest oidcUserRequest) {
                requestAttributes.putAll(oidcUserRequest.getIdToken().getClaims());
            }
            return attributes -> {
                attributes.putAll(requestAttributes);
                return attributes;
            };
        });
        userService.setOauth2UserService(defaultUserService);
        return userService;
    }

    private <O> O postProcess(O object) {
        if (object instanceof OAuth2LoginAuthenticationFilter filter) {
            filter.setAuthenticationResultConverter(this::convertAuthentication);
        }
        return object;
    }

    private OAuth2AuthenticationToken convertAuthentication(OAuth2LoginAuthenticationToken token) {
        List<SimpleGrantedAuthority> authorities;

        // The roles claim is used only when it is a Collection, and its elements are taken to be
        // strings; otherwise the repository is queried with an empty list.
        if (token.getPrincipal().getAttribute("roles") instanceof Collection<?> roles) {
            authorities = authorityRepository.findAll((Collection<String>) roles);
        } else {
            authorities = authorityRepository.findAll(List.of());
        }

        // The authorities come from the repository lookup, not from the authorities on the
        // provider's token.
        var result = new OAuth2AuthenticationToken(token.getPrincipal(), authorities, token.getClientRegistration().getRegistrationId());
        // A local account is created only on a user's first login, keyed by the token name; later
        // logins do not update it from newer provider claims.
        if (!userDetailsManager.userExists(token.getName())) {
            var userDetails = createBriletixUserDetails(result);
            userDetailsManager.createUser(userDetails);
        }
        // The stored user, not the freshly built one, is attached as details on every login.
        result.setDetails(userDetailsManager.loadUserByUsername(token.getName()));
        return result;
    }

    /**
     * Builds a local user from the provider's attributes. The display name falls back to the user
     * name, and the phone number falls back to "N/A". Email and phone are marked confirmed,
     * lockout is disabled with OffsetDateTime.MIN as its end, and each account gets a random
     * security stamp.
     */
    public static BriletixUserDetails createBriletixUserDetails(OAuth2AuthenticationToken userAuthentication) {
        var principal = userAuthentication.getPrincipal();

        var name = (String)principal.getAttribute("name");
        var userName = userAuthentication.getName();
        var normalizedUserName = ApiManager.normalize(userName);
        var email = (String)principal.getAttribute("email");
        var normalizedEmail = ApiManager.normalize(email);
        var phone = (String)principal.getAttribute("phone");

        if (StringUtils.isEmpty(phone)) {
            phone = "N/A";
        }
        if (StringUtils.isEmpty(email)) {
            email = normalizedUserName;
        }

        // For example, an email attribute of "jdoe" becomes "jdoe@no-email", and a missing email
        // starts from the normalized user name before the same suffix is added.
        if (!email.contains("@")) {
            email += "@no-email";
        }

        // normalizedEmail comes from the raw attribute; it is recomputed from the final email,
        // suffix included, only when that result is empty.
        if (StringUtils.isEmpty(normalizedEmail)) {
            normalizedEmail = ApiManager.normalize(email);
        }

        return BriletixUserDetails.newBuilder().setName(StringUtils.defaultIfEmpty(name, userName))
                .setUserName(userName)
                .setNormalizedUserName(normalizedUserName)
                .setEmail(email)
                .setNormalizedEmail(normalizedEmail)
                .setEmailConfirmed(true)
                .setSecurityStamp(UUID.randomUUID().toString())
                .setPhoneNumber(phone)
                .setPhoneNumberConfirmed(true)
                .setTwoFactorEnabled(false)
                .setLockoutEnd(OffsetDateTime.MIN)
                .setLockoutEnabled(false)
                .setAccessFailedCount(0)
                .setAuthorities(new HashSet<>(userAuthentication.getAuthorities()))
                .build();
    }
}
