/*
 * Settings shared by OAuth and SAML registrations; name becomes the registration id.
 */
package briletix.framework.security;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class RegistrationProperties {
    private String icon;
    private String name;
    private String displayName;
}
