/*
 * Holds the flag that turns on session-based security; SessionConfiguration reads it.
 */
package briletix.framework.security;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Binds briletix.security.session.enabled; it is false when unset.
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "briletix.security.session")
public class SessionProperties {
  private boolean enabled;
}
