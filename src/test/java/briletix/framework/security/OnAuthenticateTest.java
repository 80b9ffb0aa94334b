package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;

import briletix.framework.Client;
import briletix.framework.TestSettings;

import blockly.Events;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Job 3: with onAuthenticate configured, its blockly result alone decides the login.
 */
@SpringBootTest
@AutoConfigureMockMvc
class OnAuthenticateTest {

  @Autowired
  private MockMvc mockMvc;

  @BeforeEach
  void configureEvent() {
    TestSettings.set("events", "{\"onAuthenticate\": \"Events:authenticate\"}");
  }

  @AfterEach
  void resetSettings() {
    TestSettings.reset();
  }

  @Test
  void blocklyResultAloneAcceptsOrRejects() throws Exception {
    assertThat(FormLoginTest.login(new Client(mockMvc), "ghost", "letmein").getStatus()).isEqualTo(200);
    assertThat(Events.CALLS).contains("onAuthenticate ghost");

    assertThat(FormLoginTest.login(new Client(mockMvc), "ghost", "false").getStatus()).isEqualTo(401);
    assertThat(FormLoginTest.login(new Client(mockMvc), "ghost", "anything").getStatus()).isEqualTo(401);
  }
}
