/*
 * Sets the auth type Nenhuma once before the class's tests and resets it after them. The class has
 * its own application name property, which gives it a context of its own instead of reusing a
 * cached one started under other settings. An anonymous request then reaches the application.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import briletix.framework.TestSettings;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * With auth type Nenhuma every request passes.
 */
@SpringBootTest(properties = "spring.application.name=no-auth")
@AutoConfigureMockMvc
class NoAuthTest {

  @Autowired
  private MockMvc mockMvc;

  @BeforeAll
  static void noAuthentication() {
    TestSettings.set("auth", "{\"type\": \"Nenhuma\"}");
  }

  @AfterAll
  static void resetSettings() {
    TestSettings.reset();
  }

  @Test
  void anonymousPassesEverywhere() throws Exception {
    // A 404, instead of 401 or a redirect, shows the anonymous request got past security and
    // simply matched no handler.
    assertThat(mockMvc.perform(get("/api/orders/1")).andReturn().getResponse().getStatus()).isEqualTo(404);
  }
}
