/*
 * Before the context refreshes, forces session storage into JDBC whenever the environment has a
 * database. It does this by adding a property source at highest precedence. That source overrides
 * the session flag and Spring Session's store settings.
 */
package briletix.framework.security;

import briletix.framework.core.BriletixConfiguration;

import java.util.HashMap;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.MapPropertySource;

@Configuration
@Order
@ConditionalOnProperty(prefix = "briletix.security.session", name = "enabled", havingValue = "true", matchIfMissing = true)
public class SessionPropertyHandler implements ApplicationContextInitializer<ConfigurableApplicationContext> {

  @Override
  public void initialize(ConfigurableApplicationContext applicationContext) {
    // With a database available, sessions are stored via JDBC
    if (BriletixConfiguration.hasDatabase(applicationContext.getEnvironment())) {
      var properties = new HashMap<String, Object>();
      // Turning the flag on here makes SessionConfiguration switch to stateful security whenever a
      // database exists.
      properties.put("briletix.security.session.enabled", "true");
      properties.put("spring.session.store-type", "jdbc");
      // With "always", the session schema script runs on each startup, for embedded and external
      // databases alike.
      properties.put("spring.session.jdbc.initialize-schema", "always");

      var propertySource = new MapPropertySource(this.getClass().getName(), properties);
      // addFirst gives these values precedence over application properties; the class name
      // identifies the source.
      applicationContext.getEnvironment().getPropertySources().addFirst(propertySource);
    }
  }
}
