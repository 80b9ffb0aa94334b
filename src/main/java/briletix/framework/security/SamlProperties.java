/*
 * Binds the briletix.security.saml settings; SamlConfiguration reads the registrations to build
 * relying-party registrations and login entries.
 */
package briletix.framework.security;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "briletix.security.saml")
public class SamlProperties {

    /**
     * Bound from briletix.security.saml.enabled, the same key that activates SamlConfiguration.
     */
    private boolean enabled;

    /**
     * Starts empty, so with no configured registrations the repository has none.
     */
    private List<SamlRegistrationProperties> registrations = new ArrayList<>();

}
