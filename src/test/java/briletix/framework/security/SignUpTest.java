/*
 * Integration tests for the JSON sign-up endpoint. A new user gets a 201, a BCrypt hash that also
 * starts the password history, and a working form login. A name differing only in case, a weak
 * password and registration switched off in the settings are each refused with their message.
 * TestSettings is reset after every test so that a closed registration does not leak into the next
 * one.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;

import briletix.framework.Client;
import briletix.framework.TestSettings;

import com.jayway.jsonpath.JsonPath;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.crypto.bcrypt.BCrypt;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Sign-up.
 */
@SpringBootTest
@AutoConfigureMockMvc
class SignUpTest {

  @Autowired
  private MockMvc mockMvc;

  @Autowired
  private JdbcTemplate jdbcTemplate;

  @AfterEach
  void resetSettings() {
    TestSettings.reset();
  }

  private MvcResult post(String username, String password) throws Exception {
    return mockMvc.perform(MockMvcRequestBuilders.post("/auth/signup").contentType(MediaType.APPLICATION_JSON)
        .content("{\"username\": \"" + username + "\", \"email\": \"" + username + "@example.com\", \"password\": \"" + password + "\"}"))
        .andReturn();
  }

  private MockHttpServletResponse signUp(String username, String password) throws Exception {
    return post(username, password).getResponse();
  }

  @Test
  void newUserIsStoredHashedAndLogsIn() throws Exception {
    MockHttpServletResponse response = signUp("mike", "Secret#123");

    assertThat(response.getStatus()).isEqualTo(201);
    assertThat((String) JsonPath.read(response.getContentAsString(), "$.message")).isEqualTo("User registered successfully");
    Map<String, Object> row = jdbcTemplate.queryForMap("SELECT NAME, PASSWORD, PASSWORDHISTORY FROM BRILETIX_USER WHERE USERNAME = 'mike'");
    assertThat(row.get("NAME")).isEqualTo("mike");
    assertThat(BCrypt.checkpw("Secret#123", (String) row.get("PASSWORD"))).isTrue();
    // For a new user the history holds exactly the current hash.
    assertThat(row.get("PASSWORDHISTORY")).isEqualTo(row.get("PASSWORD"));
    assertThat(FormLoginTest.login(new Client(mockMvc), "mike", "Secret#123").getStatus()).isEqualTo(200);
  }

  @Test
  void takenNameWeakPasswordAndClosedRegistrationAreRefused() throws Exception {
    signUp("nina", "Secret#123");
    // "NINA" is refused as taken after "nina" was stored, so names are compared without regard to
    // case.
    MockHttpServletResponse taken = signUp("NINA", "Secret#123");
    assertThat(taken.getStatus()).isEqualTo(400);
    assertThat(taken.getContentAsString()).contains("User already exists");

    // "secret" has 6 characters, no uppercase letter and no digit, so it breaks three rules at
    // once.
    MvcResult weak = post("oscar", "secret");
    assertThat(weak.getResponse().getStatus()).isEqualTo(400);
    assertThat(weak.getResolvedException().getMessage()).contains("Password must be 8 or more characters in length.",
        "Password must contain 1 or more uppercase characters.", "Password must contain 1 or more digit characters.");

    TestSettings.set("auth", "{\"registrationAvailable\": false}");
    // oscar was not stored by the weak attempt, so this 403 comes from the closed registration and
    // not from a duplicate name.
    MockHttpServletResponse closed = signUp("oscar", "Secret#123");
    assertThat(closed.getStatus()).isEqualTo(403);
    assertThat(closed.getContentAsString()).contains("User registration is not available");
  }
}
