package briletix.framework.core;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Holds the application context for code that is not a bean itself.
 */
@Component
public class BriletixConfiguration implements ApplicationContextAware {

  private static ApplicationContext applicationContext;

  @Override
  public void setApplicationContext(ApplicationContext context) {
    applicationContext = context;
  }

  /**
   * The bean of that type, or null when there is none (or no context yet).
   */
  public static Object getBean(Class<?> type) {
    return applicationContext == null ? null : applicationContext.getBeanProvider(type).getIfAvailable();
  }

  /**
   * True when a data source is configured: a JDBC URL, a JNDI name, or the application's JNDI data
   * source (briletix.data.enabled).
   */
  public static boolean hasDatabase(Environment environment) {
    return environment.containsProperty("spring.datasource.url")
        || environment.containsProperty("spring.datasource.jndi-name")
        || environment.getProperty("briletix.data.enabled", Boolean.class, false);
  }
}
