/*
 * Exercises form login at /login through Client, which keeps cookies and the CSRF token like a
 * browser script: login and logout, one refusal for wrong password and unknown user, locking after
 * repeated failures, the entry point's answers to scripts and browsers, and one audit row per
 * attempt.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import briletix.framework.Client;
import briletix.framework.TestUsers;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Form login, lock-out, logout, the entry point and the audit records.
 */
@SpringBootTest
@AutoConfigureMockMvc
class FormLoginTest {

  @Autowired
  private MockMvc mockMvc;

  @Autowired
  private JdbcTemplate jdbcTemplate;

  /**
   * Fetches /authproviders first so the client holds any cookies and X-CSRF-TOKEN before the POST;
   * the script header makes a refusal a 401 with a message rather than a redirect.
   */
  static MockHttpServletResponse login(Client client, String username, String password) throws Exception {
    client.perform(get("/authproviders"));
    return client.perform(post("/login").param("username", username).param("password", password)
        .header("X-Requested-With", "XMLHttpRequest"));
  }

  @Test
  void storedUserLogsInAndOut() throws Exception {
    TestUsers.create("carol", "Secret#123");
    Client client = new Client(mockMvc);

    assertThat(login(client, "carol", "Secret#123").getStatus()).isEqualTo(200);
    assertThat(client.perform(get("/me")).getStatus()).isEqualTo(200);

    MockHttpServletResponse logout = client.perform(post("/logout"));
    // Logout redirects to /login?logout, and afterwards /me answers 401 to the same client.
    assertThat(logout.getStatus()).isEqualTo(302);
    assertThat(logout.getRedirectedUrl()).isEqualTo("/login?logout");
    assertThat(client.perform(get("/me").header("X-Requested-With", "XMLHttpRequest")).getStatus()).isEqualTo(401);
  }

  @Test
  void wrongPasswordAndUnknownUserGetTheSameRefusal() throws Exception {
    TestUsers.create("frank", "Secret#123");

    // Both attempts get the same status and text, so the answer does not tell whether the username
    // exists.
    for (MockHttpServletResponse response : List.of(login(new Client(mockMvc), "frank", "Wrong#123"),
        login(new Client(mockMvc), "nobody", "Wrong#123"))) {
      assertThat(response.getStatus()).isEqualTo(401);
      assertThat(response.getErrorMessage()).isEqualTo("Invalid user or password");
    }
  }

  @Test
  void repeatedFailuresLockTheUserAndASuccessClearsTheCount() throws Exception {
    TestUsers.create("dave", "Secret#123");
    Client client = new Client(mockMvc);
    for (int i = 0; i < 4; i++) {
      assertThat(login(client, "dave", "Wrong#123").getErrorMessage()).isEqualTo("Invalid user or password");
    }
    // Four failures then a success: the success clears the count, so the next four failures still
    // don't lock.
    assertThat(login(client, "dave", "Secret#123").getStatus()).isEqualTo(200);

    client = new Client(mockMvc);
    for (int i = 0; i < 4; i++) {
      assertThat(login(client, "dave", "Wrong#123").getErrorMessage()).isEqualTo("Invalid user or password");
    }
    // The fifth failure in a row locks the user, and then even the right password is refused as
    // locked.
    assertThat(login(client, "dave", "Wrong#123").getErrorMessage()).isEqualTo("Too many failed attempts: the user is locked for 10 minutes");
    assertThat(login(client, "dave", "Secret#123").getErrorMessage()).isEqualTo("User is locked");
  }

  @Test
  void unauthenticatedScriptGets401AndBrowserIsRedirected() throws Exception {
    Client client = new Client(mockMvc);
    assertThat(client.perform(get("/me").header("X-Requested-With", "XMLHttpRequest")).getStatus()).isEqualTo(401);

    MockHttpServletResponse browser = client.perform(get("/me"));
    assertThat(browser.getStatus()).isEqualTo(302);
    // Without the script header the request is redirected to the site root instead of answered
    // 401.
    assertThat(browser.getRedirectedUrl()).isEqualTo("http://localhost/");
  }

  @Test
  void eachLoginWritesOneAuditRecord() throws Exception {
    TestUsers.create("erin", "Secret#123");
    login(new Client(mockMvc), "erin", "Secret#123");
    login(new Client(mockMvc), "erin", "Wrong#123");

    // Ordered by LOG_DATE: the success, then the failure.
    List<Map<String, Object>> records = jdbcTemplate.queryForList(
        "SELECT LOG_TYPE, CONTENT FROM AUDIT_LOG WHERE LOG_USER = ? ORDER BY LOG_DATE", "erin");
    assertThat(records).extracting(record -> record.get("LOG_TYPE"))
        .containsExactly("app.authorization.Success", "app.authorization.Fail");
    // CONTENT holds the reason pair with backslash-escaped quotes, JSON text nested in a string,
    // hence the triple backslashes in the Java literal.
    assertThat(records.get(1).get("CONTENT").toString()).contains("[\\\"Reason\\\",\\\"UserOrPassordInvalids\\\"]");
  }
}
