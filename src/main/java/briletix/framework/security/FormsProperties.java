/*
 * Binds briletix.security.forms.enabled to a boolean, which is false when the property is unset.
 */
package briletix.framework.security;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@Getter
@Setter
@ConfigurationProperties(prefix = "briletix.security.forms")
public class FormsProperties {

  private boolean enabled;

}
