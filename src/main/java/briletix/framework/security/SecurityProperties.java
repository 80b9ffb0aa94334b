package briletix.framework.security;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "briletix.security")
public class SecurityProperties {
  /**
   * Bound from briletix.security.enabled; false when the property is absent.
   */
  private boolean enabled;
}
