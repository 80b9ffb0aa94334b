/*
 * Sets onAuthenticate to Events:authenticate before each test and resets the settings after it. It
 * then checks that form login and the /auth token login follow the event's result, whether or not
 * the user exists or the password is right. Events.CALLS records that the event was run with the
 * login name.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import briletix.framework.Client;
import briletix.framework.TestSettings;
import briletix.framework.TestUsers;

import blockly.Events;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

/**
 * With onAuthenticate configured, its blockly result alone decides the form and token login.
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
    // There is no user named ghost, yet the login succeeds because the event accepts it.
    assertThat(FormLoginTest.login(new Client(mockMvc), "ghost", "letmein").getStatus()).isEqualTo(200);
    assertThat(Events.CALLS).contains("onAuthenticate ghost");

    // For the same user, the passwords "false" and "anything" are refused.
    assertThat(FormLoginTest.login(new Client(mockMvc), "ghost", "false").getStatus()).isEqualTo(401);
    assertThat(FormLoginTest.login(new Client(mockMvc), "ghost", "anything").getStatus()).isEqualTo(401);
  }

  @Test
  void tokenLoginGoesThroughTheEventToo() throws Exception {
    // Gwen's stored password is Secret#123, but the token login accepts letmein and refuses
    // Secret#123.
    TestUsers.create("gwen", "Secret#123");
    MockHttpServletResponse login = mockMvc.perform(post("/auth").param("username", "gwen").param("password", "letmein")).andReturn().getResponse();
    assertThat(login.getStatus()).isEqualTo(200);
    // The access_token from the JSON body is sent back as X-AUTH-TOKEN on the next request.
    String token = JsonPath.read(login.getContentAsString(), "$.access_token");
    assertThat(mockMvc.perform(get("/me").header("X-Requested-With", "XMLHttpRequest").header("X-AUTH-TOKEN", token)).andReturn().getResponse().getStatus()).isEqualTo(200);

    assertThat(mockMvc.perform(post("/auth").param("username", "gwen").param("password", "Secret#123")).andReturn().getResponse().getStatus()).isEqualTo(401);
  }
}
