/*
 * Binds the briletix.security.token settings: the enabled switch plus the secret and expiration
 * values.
 */
package briletix.framework.security;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "briletix.security.token")
public class JwtProperties {

  private boolean enabled;

  private String secret;

  private long expiration;

}
