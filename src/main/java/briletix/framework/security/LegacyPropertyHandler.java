/*
 * Translates older security settings into briletix.security.* properties while the application
 * context is being initialised, before its beans are created. initialize hands the environment to
 * upgradeEnvironment, which merges maps from the common, SAML, legacy OAuth and LDAP steps and,
 * when social login is on, from the GitHub, Google, Facebook and LinkedIn steps, in that order. A
 * later map overwrites an equal key from an earlier one. The OAuth and social steps share
 * oauthRegistrationIndex, so each registration they emit takes the next registrations[n] slot in
 * call order. The merged map is installed as the first property source.
 */
package briletix.framework.security;

import briletix.framework.core.model.AppConfiguration;
import briletix.framework.core.model.Auth;
import briletix.framework.core.model.SocialNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Rewrites legacy and app-level security settings into briletix.security.* keys before the context
 * refreshes. The results go into one property source added first, so they take precedence over
 * every other source, including values already set under the new names.
 */
@Order
@Configuration
public class LegacyPropertyHandler implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    /**
     * A legacy entityId equal to this literal counts as not configured, and it is also the default
     * read when that key is absent.
     */
    private static final String ENTITY_ID = "entityId";
    /**
     * A legacy accessTokenUri equal to this literal counts as not configured, so no legacy OAuth
     * registration is emitted.
     */
    private static final String ACCESS_TOKEN_URI = "accessTokenUri";
    /**
     * Next free slot in briletix.security.oauth.registrations. It is bumped only when a
     * registration is emitted, so indices stay contiguous from 0. Nothing resets it.
     */
    private int oauthRegistrationIndex = 0;

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        upgradeEnvironment(applicationContext.getEnvironment());
    }

    private void upgradeEnvironment(ConfigurableEnvironment environment) {
        // Merge order matters: upgradeLDAPProperties runs after upgradeCommonProperties, so its
        // token.enabled=false replaces the true that the common step writes for authenticated
        // setups.
        var upgradedProperties = new HashMap<String, Object>();
        upgradedProperties.putAll(upgradeCommonProperties(environment));
        upgradedProperties.putAll(upgradeSamlProperties(environment));
        upgradedProperties.putAll(upgradeOAuthProperties(environment));
        upgradedProperties.putAll(upgradeLDAPProperties(environment));

        // Social registrations run after upgradeOAuthProperties, so a configured legacy client
        // keeps slot 0 and, for example, active GitHub and Google entries then take slots 1 and 2;
        // without a legacy client GitHub takes slot 0.
        boolean useSocialNetworks = AppConfiguration.getInstance().getAuth().getSocialLogin();

        if (useSocialNetworks) {
            upgradedProperties.putAll(upgradeGithubOAuthProperties());
            upgradedProperties.putAll(upgradeGoogleOAuthProperties());
            upgradedProperties.putAll(upgradeFacebookOAuthProperties());
            upgradedProperties.putAll(upgradeLinkedinOAuthProperties());
        }

        if (!upgradedProperties.isEmpty()) {
            // addFirst gives this source the highest precedence, so its values override
            // application properties, environment variables and any briletix.security.* value set
            // directly; the class name labels the source.
            environment.getPropertySources().addFirst(new MapPropertySource(this.getClass().getName(), upgradedProperties));
        }
    }

    /**
     * Renames each legacy key found in the environment to its mapped target key and drops absent
     * ones, so an environment with none of them yields an empty map. Values come through
     * environment.getProperty, so placeholders are resolved as for any other property. Target keys
     * must be distinct, because Collectors.toMap throws IllegalStateException on a duplicate key.
     */
    private Map<String, String> getMappedProperties(ConfigurableEnvironment environment, Map<String, String> propertyMappings) {
        return propertyMappings.entrySet().stream()
                .map(entry -> {
                    String value = environment.getProperty(entry.getKey());
                    return value != null ? Map.entry(entry.getValue(), value) : null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, String> upgradeCommonProperties(ConfigurableEnvironment environment) {
        var result = new HashMap<String, String>();
        // An explicit briletix.security.authentication wins. Otherwise authentication defaults on
        // only for auth type Token and the types that migrate to LDAP (activedirectory, ad),
        // compared case-insensitively.
        var authenticationEnabled = environment.getProperty("briletix.security.authentication", Boolean.class);

        var authType = AppConfiguration.getInstance().getAuth().getType();
        if (authenticationEnabled == null) {
            // For example, type "AD" with no explicit setting gives true, while any other type, or
            // no type at all, gives false.
            authenticationEnabled = authType != null && (authType.equalsIgnoreCase("Token")
                    || authType.equalsIgnoreCase("activedirectory") || authType.equalsIgnoreCase("ad"));
        }

        // Unlike the checks above, this comparison is case-sensitive, and it runs after the
        // explicit setting is read, so type Nenhuma turns authentication off even when
        // briletix.security.authentication is true.
        if (StringUtils.equals(authType, "Nenhuma")) {
            authenticationEnabled = false;
        }

        // briletix.security.enabled is always written, as "true" or "false";
        // NoAuthAuthorizationManager is registered only when it is false.
        result.put("briletix.security.enabled", authenticationEnabled.toString());
        // Forms and token login are switched on together; when authentication is off nothing is
        // written for them, which leaves their values to other property sources.
        if (authenticationEnabled) {
            result.put("briletix.security.forms.enabled", "true");
            result.put("briletix.security.token.enabled", "true");
        }
        return result;
    }

    private Map<String, Object> upgradeLDAPProperties(ConfigurableEnvironment env) {
        // Trata nulos
        AppConfiguration app = AppConfiguration.getInstance();
        // Every link of the configuration chain is null-checked here, so a missing Auth just means
        // that no LDAP settings are migrated.
        Auth auth = (app != null) ? app.getAuth() : null;
        String authType = (auth != null) ? auth.getType() : null;

        // LDAP is migrated for the same two types that upgradeCommonProperties treats as
        // authenticated by default, and the comparison is also case-insensitive.
        boolean shouldEnableLdap =
                "activedirectory".equalsIgnoreCase(authType) ||
                        "ad".equalsIgnoreCase(authType);

        if (!shouldEnableLdap) {
            return Map.of(); // nada a migrar
        }

        // Values are trimmed, but only null is rejected, so a blank hostname or domain is still
        // written, as an empty string.
        String hostname = (auth != null && auth.getHostname() != null) ? auth.getHostname().trim() : null;
        String domain = (auth != null && auth.getDefaultDomain() != null) ? auth.getDefaultDomain().trim() : null;

        if (hostname == null || domain == null) {
            return Map.of(); // config incompleta, não migra
        }

        var result = new HashMap<String, Object>();
        result.put("briletix.security.ldap.enabled", "true");
        // The hostname is written unchanged as the URL; no scheme or port is added.
        result.put("briletix.security.ldap.url", hostname);
        result.put("briletix.security.ldap.domain", domain);

        // Mantém as outras flags coerentes
        result.put("briletix.security.forms.enabled", "true");
        // This map is merged after the common one, so this replaces its token.enabled=true and an
        // LDAP setup gets forms login without token login.
        result.put("briletix.security.token.enabled", "false");

        // Não habilita ssl/referrals/tls por padrão.

        return result;
    }

    /**
     * Copies each legacy security.oauth2.saml.* value that is found into SAML registration slot 0.
     */
    private Map<String, String> upgradeSamlProperties(ConfigurableEnvironment environment) {
        var propertyMappings = Map.of(
                "security.oauth2.saml.metadataUrl", "briletix.security.saml.registrations[0].metadataUrl",
                "security.oauth2.saml.privateKey", "briletix.security.saml.registrations[0].privateKeyAlias",
                "security.oauth2.saml.privateKeyPass", "briletix.security.saml.registrations[0].privateKeyPass",
                "security.oauth2.saml.storeFile", "briletix.security.saml.registrations[0].keystoreFile",
                "security.oauth2.saml.storePass", "briletix.security.saml.registrations[0].keystorePass",
                "security.oauth2.saml.entityId", "briletix.security.saml.registrations[0].entityId"
        );

        var result = getMappedProperties(environment, propertyMappings);
        // The registration is named and SAML enabled only when at least one key was copied and
        // entityId holds something other than its literal default. For example, metadataUrl alone
        // is copied but leaves SAML disabled, because the missing entityId reads as "entityId".
        if (!result.isEmpty() && !environment.getProperty("security.oauth2.saml.entityId", ENTITY_ID).equals(ENTITY_ID)) {
            result.put("briletix.security.saml.registrations[0].name", "default");
            result.put("briletix.security.saml.enabled", "true");
        }
        return result;
    }

    private Map<String, String> upgradeOAuthProperties(ConfigurableEnvironment environment) {
        // The prefix uses the current index, and the index is bumped only after a registration is
        // emitted, so an unconfigured legacy client leaves slot 0 free for the social networks.
        var propertyPrefix = "briletix.security.oauth.registrations[" + oauthRegistrationIndex + "]";
        var propertyMappings = Map.of(
                "security.oauth2.client.clientId", propertyPrefix + ".clientId",
                "security.oauth2.client.clientSecret", propertyPrefix + ".clientSecret",
                "security.oauth2.client.userAuthorizationUri", propertyPrefix + ".authorizationUri",
                "security.oauth2.client.accessTokenUri", propertyPrefix + ".tokenUri",
                "security.oauth2.resource.userInfoUri", propertyPrefix + ".userInfoUri",
                "security.oauth2.client.scope", propertyPrefix + ".scope"
        );

        String accessTokenUri = environment.getProperty("security.oauth2.client.accessTokenUri");

        // The legacy client counts as configured only when accessTokenUri is present and is not
        // its literal default; the other mapped keys are copied only in that case.
        if (accessTokenUri != null && !accessTokenUri.equals(ACCESS_TOKEN_URI)) {
            var result = getMappedProperties(environment, propertyMappings);
            result.put("briletix.security.oauth.enabled", "true");
            result.put(propertyPrefix + ".name", "default");
            result.put(propertyPrefix + ".nameAttributeKey", "preferred_username");
            // No JWK set URI is read from the legacy settings; it is derived from the token URI
            // instead.
            result.put(propertyPrefix + ".jwkSetUri", discoverJwkSetUri(accessTokenUri));
            oauthRegistrationIndex++;
            return result;
        }

        return Map.of();
    }

    /**
     * Derives the JWK set endpoint from the token endpoint by path substitution. For the host
     * tested first, the v2.0 token path becomes the discovery keys path; for any other issuer,
     * every "/token" becomes "/certs", so "/protocol/openid-connect/token" turns into
     * "/protocol/openid-connect/certs". A URI without the expected segment is returned unchanged.
     */
    private String discoverJwkSetUri(String accessTokenUri) {
        if (accessTokenUri.contains("login.microsoftonline.com")) {
            return accessTokenUri.replace("/oauth2/v2.0/token", "/discovery/v2.0/keys");
        }

        return accessTokenUri.replace("/token", "/certs");
    }

    /**
     * Returns the first social network entry whose name matches exactly, case-sensitively, and
     * that is active. It returns null when the auth section or its list is missing or no entry
     * qualifies, and the callers then skip that provider.
     */
    private SocialNetwork getSocialNetworkConfiguration(String name) {
        var appConfiguration = AppConfiguration.getInstance();
        if (appConfiguration.getAuth() == null || appConfiguration.getAuth().getSocialNetworks() == null) {
            return null;
        }

        return AppConfiguration.getInstance().getAuth().getSocialNetworks().stream()
                .filter(e -> e.getName().equals(name))
                .filter(SocialNetwork::getActive)
                .findFirst().orElse(null);
    }

    private Map<String, String> upgradeGoogleOAuthProperties() {
        var configuration = getSocialNetworkConfiguration("google");

        if (configuration != null) {
            // Map.of rejects null values, so appId and appSecret must be set or this throws
            // NullPointerException; unlike the other providers, Google gets no nameAttributeKey.
            var propertyPrefix = "briletix.security.oauth.registrations[" + oauthRegistrationIndex + "]";
            oauthRegistrationIndex++;
            return Map.of(
                    propertyPrefix + ".name", "google",
                    propertyPrefix + ".clientId", configuration.getAppId(),
                    propertyPrefix + ".clientSecret", configuration.getAppSecret(),
                    propertyPrefix + ".authorizationUri", "https://accounts.google.com/o/oauth2/v2/auth",
                    propertyPrefix + ".tokenUri", "https://oauth2.googleapis.com/token",
                    propertyPrefix + ".userInfoUri", "https://openidconnect.googleapis.com/v1/userinfo",
                    propertyPrefix + ".jwkSetUri", "https://www.googleapis.com/oauth2/v3/certs",
                    propertyPrefix + ".scope", "openid profile email",
                    "briletix.security.oauth.enabled", "true"
            );
        }

        return Map.of();
    }

    private Map<String, String> upgradeGithubOAuthProperties() {
        var configuration = getSocialNetworkConfiguration("github");

        if (configuration != null) {
            var propertyPrefix = "briletix.security.oauth.registrations[" + oauthRegistrationIndex + "]";
            oauthRegistrationIndex++;
            // The same null rule of Map.of applies here; GitHub users are named by the "id"
            // attribute.
            return Map.of(
                    propertyPrefix + ".name", "github",
                    propertyPrefix + ".clientId", configuration.getAppId(),
                    propertyPrefix + ".clientSecret", configuration.getAppSecret(),
                    propertyPrefix + ".authorizationUri", "https://github.com/login/oauth/authorize",
                    propertyPrefix + ".tokenUri", "https://github.com/login/oauth/access_token",
                    propertyPrefix + ".userInfoUri", "https://api.github.com/user",
                    propertyPrefix + ".jwkSetUri", "https://github.com/login/oauth/.well-known/jwks",
                    propertyPrefix + ".nameAttributeKey", "id",
                    propertyPrefix + ".scope", "read:user",
                    "briletix.security.oauth.enabled", "true"
            );
        }

        return Map.of();
    }

    private Map<String, String> upgradeFacebookOAuthProperties() {
        var configuration = getSocialNetworkConfiguration("facebook");

        if (configuration != null) {
            var propertyPrefix = "briletix.security.oauth.registrations[" + oauthRegistrationIndex + "]";
            oauthRegistrationIndex++;
            return Map.of(
                    propertyPrefix + ".name", "facebook",
                    propertyPrefix + ".clientId", configuration.getAppId(),
                    propertyPrefix + ".clientSecret", configuration.getAppSecret(),
                    propertyPrefix + ".authorizationUri", "https://www.facebook.com/v2.8/dialog/oauth",
                    propertyPrefix + ".tokenUri", "https://graph.facebook.com/v2.8/oauth/access_token",
                    propertyPrefix + ".userInfoUri", "https://graph.facebook.com/me?fields=id,name,email",
                    propertyPrefix + ".jwkSetUri", "https://www.facebook.com/.well-known/oauth/openid/jwks",
                    propertyPrefix + ".nameAttributeKey", "sub",
                    propertyPrefix + ".scope", "openid public_profile email",
                    "briletix.security.oauth.enabled", "true"
            );
        }

        return Map.of();
    }

    private Map<String, String> upgradeLinkedinOAuthProperties() {
        var configuration = getSocialNetworkConfiguration("linkedin");

        if (configuration != null) {
            var propertyPrefix = "briletix.security.oauth.registrations[" + oauthRegistrationIndex + "]";
            oauthRegistrationIndex++;
            // A HashMap is needed because this registration has twelve entries, while Map.of takes
            // at most ten key-value pairs.
            var result = new HashMap<String, String>();
            result.put(propertyPrefix + ".name", "linkedin");
            result.put(propertyPrefix + ".clientId", configuration.getAppId());
            result.put(propertyPrefix + ".clientSecret", configuration.getAppSecret());
            result.put(propertyPrefix + ".authorizationUri", "https://www.linkedin.com/oauth/v2/authorization");
            result.put(propertyPrefix + ".tokenUri", "https://www.linkedin.com/oauth/v2/accessToken");
            result.put(propertyPrefix + ".userInfoUri", "https://api.linkedin.com/v2/userinfo");
            result.put(propertyPrefix + ".jwkSetUri", "https://www.linkedin.com/oauth/openid/jwks");
            result.put(propertyPrefix + ".nameAttributeKey", "sub");
            result.put(propertyPrefix + ".scope", "openid profile email");
            // Client credentials are sent in the token request body rather than by HTTP Basic
            // authentication.
            result.put(propertyPrefix + ".clientAuthenticationMethod", "client_secret_post");
            // removeNonce makes OAuthAuthorizationRequestResolver drop the nonce from
            // authorization requests for this registration.
            result.put(propertyPrefix + ".removeNonce", "true");
            result.put("briletix.security.oauth.enabled", "true");
            return result;
        }

        return Map.of();
    }

}
