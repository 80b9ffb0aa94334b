/*
 * Binds briletix.security.oauth.* into the enabled flag and the registrations list, whose order
 * follows the registrations[n] indices.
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
@ConfigurationProperties(prefix = "briletix.security.oauth")
public class OAuthProperties {
    private boolean enabled;
    private List<OAuthRegistrationProperties> registrations = new ArrayList<>();
}
