/*
 * Checks that response headers configured in four sources reach both an open path and /me, and
 * which source wins when a name is set twice. The settings file, init parameters and system
 * properties are set here, while X_Env and X_Order_B are expected to come from the environment.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import briletix.framework.TestSettings;

import jakarta.servlet.ServletContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Extra headers from the settings file, the servlet context's init parameters, the
 * environment (set for the tests in pom.xml) and system properties, the later source winning.
 */
@SpringBootTest
@AutoConfigureMockMvc
class CustomHeadersTest {

  @Autowired
  private MockMvc mockMvc;

  @Autowired
  private ServletContext servletContext;

  /**
   * Removes the settings file and both system properties so later tests don't see them.
   */
  @AfterEach
  void reset() {
    TestSettings.reset();
    System.clearProperty("crn.header.X-System");
    System.clearProperty("crn.header.X_Order_C");
  }

  @Test
  void headersOfAllSourcesReachEveryResponse() throws Exception {
    // extraHeaders is an array of name and value objects, so TestSettings replaces the whole
    // member.
    TestSettings.set("extraHeaders", "[{\"name\": \"X-Settings\", \"value\": \"settings\"}, {\"name\": \"X-Order-A\", \"value\": \"settings\"}]");
    ((MockServletContext) servletContext).addInitParameter("crn.header.X-Init", "init");
    ((MockServletContext) servletContext).addInitParameter("crn.header.X-Order-A", "init");
    ((MockServletContext) servletContext).addInitParameter("crn.header.X_Order_B", "init");
    System.setProperty("crn.header.X-System", "system");
    System.setProperty("crn.header.X_Order_C", "system");

    for (String path : new String[] {"/authproviders", "/me"}) {
      MockHttpServletResponse response = mockMvc.perform(get(path)).andReturn().getResponse();
      assertThat(response.getHeader("X-Settings")).isEqualTo("settings");
      assertThat(response.getHeader("X-Init")).isEqualTo("init");
      assertThat(response.getHeader("X_Env")).isEqualTo("env");
      assertThat(response.getHeader("X-System")).isEqualTo("system");
      // X-Order-A is set in settings and as an init parameter and must read init; X_Order_B, an
      // init parameter, must read the environment's env; X_Order_C, a system property, must read
      // system.
      assertThat(response.getHeader("X-Order-A")).isEqualTo("init");
      assertThat(response.getHeader("X_Order_B")).isEqualTo("env");
      assertThat(response.getHeader("X_Order_C")).isEqualTo("system");
    }
  }
}
