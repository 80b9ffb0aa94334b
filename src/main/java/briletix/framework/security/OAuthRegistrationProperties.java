/*
 * Holds one OAuth client's settings, which OAuthRegistrationRepository turns into a Spring
 * ClientRegistration; the inherited name serves as both registration id and login path segment.
 */
package briletix.framework.security;

import lombok.Getter;
import lombok.Setter;

import org.springframework.security.oauth2.core.ClientAuthenticationMethod;

@Getter
@Setter
public class OAuthRegistrationProperties extends RegistrationProperties {
    private String clientId;
    private String clientSecret;
    private String authorizationUri;
    private String tokenUri;
    private String userInfoUri;
    private String jwkSetUri;
    private String nameAttributeKey;
    /**
     * One space-separated string that is split on single spaces into the scope list.
     */
    private String scope;
    /**
     * Used unless configuration overrides it.
     */
    private ClientAuthenticationMethod clientAuthenticationMethod = ClientAuthenticationMethod.CLIENT_SECRET_BASIC;
    private boolean removeNonce;
}
