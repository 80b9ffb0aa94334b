/*
 * Tests the static helpers of JndiDataSourceEnvironmentPostProcessor on a Tomcat StandardContext
 * built in memory: environment variables named after context parameters replace them, and data
 * source setters run only for values that are set. Each lookup is passed as a function, here a
 * Map's get, so no real environment is read.
 */
package briletix.framework.boot;

import static org.assertj.core.api.Assertions.assertThat;

import com.zaxxer.hikari.HikariDataSource;

import java.util.Map;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.core.StandardService;
import org.apache.tomcat.util.descriptor.web.ApplicationParameter;
import org.junit.jupiter.api.Test;

/**
 * The environment overrides, on a real Tomcat context.
 */
class JndiDataSourceEnvironmentPostProcessorTest {

  @Test
  void parameterVariablesReplaceContextParametersAsTheApplicationSeesThem() {
    StandardEngine engine = new StandardEngine();
    engine.setService(new StandardService());
    StandardHost host = new StandardHost();
    host.setParent(engine);
    StandardContext context = new StandardContext();
    context.setParent(host);
    context.addParameter("crn.header.X-Demo", "context");
    context.addParameter("untouched", "context");
    ApplicationParameter applicationParameter = new ApplicationParameter();
    applicationParameter.setName("crn.header.X-Demo");
    applicationParameter.setValue("application");
    context.addApplicationParameter(applicationParameter);
    // Builds the servlet context before the override, so the check below covers values read
    // through an existing servlet context.
    context.getServletContext();

    // The test expects crn.header.X-Demo to be looked up as BRILETIX_PARAM_CRN_HEADER_X_DEMO and
    // counted once, though it is both a context and an application parameter; untouched has no
    // variable and keeps its value.
    int overrides = JndiDataSourceEnvironmentPostProcessor.overrideParameters(context,
        Map.of("BRILETIX_PARAM_CRN_HEADER_X_DEMO", "env")::get);

    assertThat(overrides).isOne();
    assertThat(context.findParameter("crn.header.X-Demo")).isEqualTo("env");
    assertThat(applicationParameter.getValue()).isEqualTo("env");
    assertThat(context.getServletContext().getInitParameter("crn.header.X-Demo")).isEqualTo("env");
    assertThat(context.findParameter("untouched")).isEqualTo("context");
  }

  @Test
  void dataSourceSettingsAreReplacedOnlyWhenAVariableIsSet() throws Exception {
    assertThat(JndiDataSourceEnvironmentPostProcessor.hasOverride(Map.<String, String>of()::get)).isFalse();
    assertThat(JndiDataSourceEnvironmentPostProcessor.hasOverride(Map.of("DRIVER", "org.postgresql.Driver")::get)).isTrue();

    HikariDataSource dataSource = new HikariDataSource();
    dataSource.setJdbcUrl("jdbc:h2:mem:before");
    dataSource.setUsername("before");
    // HikariDataSource has no setUrl, so the test expects that call to be skipped without error,
    // and a null value to leave the username as it was.
    JndiDataSourceEnvironmentPostProcessor.overrideProperty(dataSource, "setUrl", "ignored: no such setter");
    JndiDataSourceEnvironmentPostProcessor.overrideProperty(dataSource, "setJdbcUrl", "jdbc:postgresql://db/app");
    JndiDataSourceEnvironmentPostProcessor.overrideProperty(dataSource, "setUsername", null);
    assertThat(dataSource.getJdbcUrl()).isEqualTo("jdbc:postgresql://db/app");
    assertThat(dataSource.getUsername()).isEqualTo("before");
  }
}
