/*
 * Runs two independent override passes when Spring prepares the environment. The first finds
 * Tomcat's StandardContext through a private field of the thread's context class loader. It
 * rewrites matching parameters both in the context's configuration and in the servlet context's
 * already-built parameter map. The second walks the JNDI jdbc tree recursively and calls string
 * setters on each datasource by reflection. It then rebinds each changed entry after briefly
 * unlocking Tomcat's read-only naming context.
 */
package briletix.framework.boot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.core.StandardContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.naming.ContextAccessController;
import org.apache.tomcat.util.descriptor.web.ApplicationParameter;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Before the context starts, environment variables override two things. BRILETIX_PARAM_<NAME>
 * overrides Tomcat context parameters, and BRILETIX_DB_<NAME>_<URL|USERNAME|PASSWORD|DRIVER>
 * overrides JNDI datasources under java:comp/env/jdbc. Failures are logged and never stop startup.
 */
public class JndiDataSourceEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {
  private static final String ENVIRONMENT_PREFIX = "BRILETIX_DB_";
  private static final Log log = LogFactory.getLog(JndiDataSourceEnvironmentPostProcessor.class);

  @Override
  public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
    // Each pass has its own try block, so a failure locating the Tomcat context still lets the
    // datasource pass run.
    try {
      overrideParameters(getTomcatContext(), JndiDataSourceEnvironmentPostProcessor::parameterEnvironmentValue);
    } catch (Exception e) {
      log.warn("Unable to apply servlet context parameter environment overrides", e);
    }

    try {
      // A NamingException from creating the context or finding java:comp/env is swallowed without
      // a log, so running outside a JNDI container is silent.
      InitialContext initialContext = new InitialContext();
      Context environmentContext = (Context) initialContext.lookup("java:comp/env");

      // A missing jdbc subcontext leaves nothing to override; other naming errors are logged.
      try {
        Context jdbcContext = (Context) environmentContext.lookup("jdbc");
        overrideDataSources(jdbcContext, "");
      } catch (NameNotFoundException ignored) {
      } catch (NamingException e) {
        log.warn("Unable to apply JNDI datasource environment overrides", e);
      }
    } catch (NamingException ignored) {
    } catch (Exception e) {
      log.warn("Unable to apply JNDI datasource environment overrides", e);
    }
  }

  @Override
  public int getOrder() {
    // Spring sorts environment post-processors by order, so this runs before any with lower
    // precedence.
    return Ordered.HIGHEST_PRECEDENCE;
  }

  /**
   * Nested contexts recurse with "/"-joined names, so "pool/main" reads BRILETIX_DB_POOL_MAIN_URL.
   */
  private void overrideDataSources(Context jdbcContext, String prefix) throws Exception {
    // Lists only the direct children; deeper levels are reached through the recursion below.
    NamingEnumeration<NameClassPair> resources = jdbcContext.list("");

    while (resources.hasMore()) {
      NameClassPair resource = resources.next();
      String resourceName = prefix.isEmpty() ? resource.getName() : prefix + "/" + resource.getName();
      // The lookup uses the bare child name relative to this context, while resourceName keeps the
      // full path for building the environment variable name.
      Object dataSource = jdbcContext.lookup(resource.getName());

      if (dataSource instanceof Context nestedContext) {
        overrideDataSources(nestedContext, resourceName);
        continue;
      }

      String datasourceName = environmentDatasourceName(resourceName);

      // Entries with no URL, USERNAME, PASSWORD or DRIVER variable are left bound as they are.
      if (datasourceName == null || !hasOverride(property -> environmentValue(datasourceName, property))) {
        continue;
      }

      // Both URL setters are tried because overrideProperty skips a setter the class lacks, so
      // whichever one the pool class has receives the value.
      overrideProperty(dataSource, "setUrl", environmentValue(datasourceName, "URL"));
      overrideProperty(dataSource, "setJdbcUrl", environmentValue(datasourceName, "URL"));
      overrideProperty(dataSource, "setUsername", environmentValue(datasourceName, "USERNAME"));
      overrideProperty(dataSource, "setPassword", environmentValue(datasourceName, "PASSWORD"));
      overrideProperty(dataSource, "setDriverClassName", environmentValue(datasourceName, "DRIVER"));

      // Rebinding stores the modified object back under its name in this context.
      rebindWritable(jdbcContext, resource.getName(), dataSource);
    }
  }

  /**
   * Returns the number of distinct names overridden. A name found both as an application parameter
   * and as a context parameter counts once. Example: "db.host" reads BRILETIX_PARAM_DB_HOST.
   */
  static int overrideParameters(StandardContext tomcatContext, Function<String, String> environment) {
    int overrides = 0;
    Set<String> overriddenNames = new HashSet<>();

    for (ApplicationParameter parameter : tomcatContext.findApplicationParameters()) {
      // Application parameters are changed in place through their setter. Example: "db.host" reads
      // BRILETIX_PARAM_DB_HOST.
      String value = environment.apply("BRILETIX_PARAM_" + normalizeEnvironmentName(parameter.getName()));

      if (value != null) {
        parameter.setValue(value);
        // The servlet context may already have copied the parameters, so its map is updated as
        // well.
        overrideMaterializedServletContextParameter(tomcatContext, parameter.getName(), value);
        overriddenNames.add(parameter.getName());
        overrides++;
      }
    }

    for (String parameterName : tomcatContext.findParameters()) {
      String value = environment.apply("BRILETIX_PARAM_" + normalizeEnvironmentName(parameterName));

      if (value != null) {
        // The old entry is removed first so addParameter sees no existing entry with this name.
        tomcatContext.removeParameter(parameterName);
        tomcatContext.addParameter(parameterName, value);
        overrideMaterializedServletContextParameter(tomcatContext, parameterName, value);

        // Set.add returns false for a name already replaced in the first loop, so that name is not
        // counted twice.
        if (overriddenNames.add(parameterName)) {
          overrides++;
        }
      }
    }

    return overrides;
  }

  /**
   * Reflects into StandardContext's "context" field and then that object's "parameters" map. A
   * null field means no servlet context has been built yet, so there is nothing to update.
   * Reflection failures are only logged.
   */
  private static void overrideMaterializedServletContextParameter(StandardContext tomcatContext, String name, String value) {
    try {
      Field applicationContextField = findField(StandardContext.class, "context");
      applicationContextField.setAccessible(true);
      Object applicationContext = applicationContextField.get(tomcatContext);

      if (applicationContext == null) {
        return;
      }

      Field parametersField = findField(applicationContext.getClass(), "parameters");
      parametersField.setAccessible(true);
      ((Map<String, Object>) parametersField.get(applicationContext)).put(name, value);
    } catch (ReflectiveOperationException e) {
      log.warn("Unable to update materialized servlet context parameter " + name, e);
    }
  }

  /**
   * Needs a class loader with a "resources" field holding a WebResourceRoot; otherwise
   * NoSuchFieldException or ClassCastException reaches the caller's catch and is logged.
   */
  private static StandardContext getTomcatContext() throws ReflectiveOperationException {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    Field resourcesField = findField(classLoader.getClass(), "resources");
    resourcesField.setAccessible(true);
    WebResourceRoot resources = (WebResourceRoot) resourcesField.get(classLoader);
    return (StandardContext) resources.getContext();
  }

  private static String environmentDatasourceName(String jndiName) {
    // Example: "pool/main" becomes "POOL_MAIN"; an empty JNDI name yields null so the entry is
    // skipped.
    String name = jndiName.replaceAll("[^A-Za-z0-9]", "_").toUpperCase(Locale.ROOT);
    return name.isEmpty() ? null : name;
  }

  static boolean hasOverride(Function<String, String> environment) {
    // True as soon as any of the four properties has a non-null value, checked in order with
    // short-circuit.
    return environment.apply("URL") != null
        || environment.apply("USERNAME") != null
        || environment.apply("PASSWORD") != null
        || environment.apply("DRIVER") != null;
  }

  private static String environmentValue(String datasourceName, String property) {
    // Example: datasource "MAIN" with property "URL" reads BRILETIX_DB_MAIN_URL.
    return System.getenv(ENVIRONMENT_PREFIX + datasourceName + "_" + property);
  }

  private static String parameterEnvironmentValue(String name) {
    return System.getenv(name);
  }

  static String normalizeEnvironmentName(String name) {
    // Same mapping as environmentDatasourceName, but an empty result is returned rather than
    // turned into null.
    return name.replaceAll("[^A-Za-z0-9]", "_").toUpperCase(Locale.ROOT);
  }

  static void overrideProperty(Object dataSource, String setter, String value) throws Exception {
    // Unset variables leave the existing property value alone.
    if (value == null) {
      return;
    }

    try {
      // A missing setter is ignored. An exception thrown by the setter itself propagates and ends
      // the walk for the remaining datasources, and it is logged by postProcessEnvironment.
      Method method = dataSource.getClass().getMethod(setter, String.class);
      method.invoke(dataSource, value);
    } catch (NoSuchMethodException ignored) {
    }
  }

  private static void rebindWritable(Context context, String name, Object value) throws Exception {
    // Tomcat naming contexts reject writes unless unlocked with the token registered for their
    // name. Both the name and the token are read through private fields.
    Field contextNameField = findField(context.getClass(), "name");
    contextNameField.setAccessible(true);
    Object contextName = contextNameField.get(context);

    Field securityTokensField = ContextAccessController.class.getDeclaredField("securityTokens");
    securityTokensField.setAccessible(true);
    Object token = ((Map<?, ?>) securityTokensField.get(null)).get(contextName);

    ContextAccessController.setWritable(contextName, token);

    try {
      context.rebind(name, value);
    } finally {
      // Read-only mode is restored in finally, even if rebind fails.
      ContextAccessController.setReadOnly(contextName);
    }
  }

  /**
   * getDeclaredField sees only one class's own fields, so the search walks up the superclasses. It
   * throws only after reaching Object without a match.
   */
  private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
    Class<?> current = type;

    while (current != null) {
      try {
        return current.getDeclaredField(name);
      } catch (NoSuchFieldException ignored) {
        current = current.getSuperclass();
      }
    }

    throw new NoSuchFieldException(name);
  }
}
