package briletix.framework.security;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * Essa interface é utilizada para customizar o Http Security do Spring Security.
 */
@FunctionalInterface
public interface HttpSecurityCustomizer {
  /**
   * Receives the shared HttpSecurity. It throws Exception because HttpSecurity configuration
   * methods declare it.
   */
  void customize(HttpSecurity http) throws Exception;
}
