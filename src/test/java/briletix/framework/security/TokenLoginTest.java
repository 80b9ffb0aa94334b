/*
 * Integration tests for token login. POST /auth, with JSON or form fields, returns an access token
 * that later requests send in X-AUTH-TOKEN to /me, /auth/refresh and /token. The helpers chain:
 * perform returns the raw response, tokenOf pulls access_token from a login answer, and me sends a
 * token to /me. Missing, malformed, expired and altered tokens get 401 but do not block a fresh
 * login. /me also reports the token found in an AuthToken cookie beside a form-login session.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import briletix.framework.Client;
import briletix.framework.TestUsers;
import briletix.framework.authentication.token.TokenUtils;

import com.jayway.jsonpath.JsonPath;

import jakarta.servlet.http.Cookie;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Token login and the current user.
 */
@SpringBootTest
@AutoConfigureMockMvc
class TokenLoginTest {

  @Autowired
  private MockMvc mockMvc;

  @Autowired
  private JdbcTemplate jdbcTemplate;

  private MockHttpServletResponse perform(org.springframework.test.web.servlet.RequestBuilder request) throws Exception {
    return mockMvc.perform(request).andReturn().getResponse();
  }

  /**
   * JsonPath throws when access_token is absent, so calling this on a failed login fails the test
   * at that point.
   */
  private String tokenOf(MockHttpServletResponse response) throws Exception {
    return JsonPath.read(response.getContentAsString(), "$.access_token");
  }

  private MockHttpServletResponse me(String token) throws Exception {
    return perform(get("/me").header("X-Requested-With", "XMLHttpRequest").header("X-AUTH-TOKEN", token));
  }

  @Test
  void tokenFromLoginAuthenticatesLaterRequests() throws Exception {
    TestUsers.create("henry", "Secret#123");
    MockHttpServletResponse login = perform(post("/auth").contentType(MediaType.APPLICATION_JSON)
        .content("{\"username\": \"henry\", \"password\": \"Secret#123\"}"));

    assertThat(login.getStatus()).isEqualTo(200);
    assertThat((String) JsonPath.read(login.getContentAsString(), "$.token_type")).isEqualTo("Bearer");
    // The remaining lifetime in seconds; the 10-second margin covers time that passes between
    // issuing the token and answering.
    assertThat((Integer) JsonPath.read(login.getContentAsString(), "$.expires_in")).isBetween(3590, 3600);
    MockHttpServletResponse me = me(tokenOf(login));
    assertThat(me.getStatus()).isEqualTo(200);
    assertThat((String) JsonPath.read(me.getContentAsString(), "$.user.username")).isEqualTo("henry");
    assertThat(perform(get("/auth/refresh").header("X-AUTH-TOKEN", tokenOf(login))).getStatus()).isEqualTo(200);
  }

  @Test
  void formFieldsLogInToo() throws Exception {
    TestUsers.create("irene", "Secret#123");
    assertThat(perform(post("/auth").param("username", "irene").param("password", "Wrong#123")).getStatus()).isEqualTo(401);
    MockHttpServletResponse login = perform(post("/auth").param("username", "irene").param("password", "Secret#123"));
    assertThat(me(tokenOf(login)).getStatus()).isEqualTo(200);
  }

  @Test
  void missingGarbageExpiredAndTamperedTokensAreRefused() throws Exception {
    TestUsers.create("jack", "Secret#123");
    String token = tokenOf(perform(post("/auth").param("username", "jack").param("password", "Secret#123")));
    // The expiry is one second in the past, so the token is well formed but already expired.
    String expired = TokenUtils.generateToken(Map.of("sub", "jack", "name", "jack"), new Date(System.currentTimeMillis() - 1000), null);
    String[] parts = token.split("\\.");
    // Swaps the eleventh character of the middle part for 'A', or for 'B' when it already is 'A'.
    // The middle part therefore always changes and keeps its length, while the other two parts
    // stay as issued. This needs at least 11 characters in that part.
    String tampered = parts[0] + "." + parts[1].substring(0, 10) + (parts[1].charAt(10) == 'A' ? 'B' : 'A') + parts[1].substring(11) + "." + parts[2];

    assertThat(perform(get("/me").header("X-Requested-With", "XMLHttpRequest")).getStatus()).isEqualTo(401);
    for (String bad : new String[] {"garbage", expired, tampered}) {
      // as(bad) labels each assertion with its token, so a failure names the token that was
      // handled wrongly.
      assertThat(me(bad).getStatus()).as(bad).isEqualTo(401);
      // A login that still carries the bad token gets a new one.
      assertThat(perform(post("/auth").header("X-AUTH-TOKEN", bad).param("username", "jack").param("password", "Secret#123")).getStatus()).as(bad).isEqualTo(200);
    }
  }

  @Test
  void meAnswersTheUserWithoutPasswordAndRootForAdministrators() throws Exception {
    TestUsers.create("kate", "Secret#123");
    TestUsers.grantRole(jdbcTemplate, "kate", "Administrators");
    String token = tokenOf(perform(post("/auth").param("username", "kate").param("password", "Secret#123")));

    String body = me(token).getContentAsString();
    // The returned user object must not carry the password.
    assertThat((Object) JsonPath.read(body, "$.user.password")).isNull();
    assertThat((String) JsonPath.read(body, "$.token")).isEqualTo(token);
    // expires is the token's expiry in epoch milliseconds.
    assertThat((Long) JsonPath.read(body, "$.expires")).isEqualTo(TokenUtils.getExpirationDateFromToken(token).getTime());
    // roles is one comma-separated string; besides the granted group it holds the two other listed
    // roles, in any order.
    assertThat(((String) JsonPath.read(body, "$.roles")).split(",")).containsExactlyInAnyOrder("Administrators", "PublicAuthentication", "UserAuthentication");
    assertThat((Boolean) JsonPath.read(body, "$.root")).isTrue();

    String refresh = perform(get("/auth/refresh").header("X-AUTH-TOKEN", token)).getContentAsString();
    // Refreshing this token answers the same JSON as /me, token and expiry included.
    assertThat(refresh).isEqualTo(body);
    MockHttpServletResponse tokenPage = perform(get("/token").header("X-AUTH-TOKEN", token));
    assertThat(tokenPage.getStatus()).isEqualTo(200);
    assertThat(tokenPage.getContentAsString()).isEmpty();
  }

  @Test
  void sessionLoginShowsTheTokenCookie() throws Exception {
    TestUsers.create("liam", "Secret#123");
    String token = tokenOf(perform(post("/auth").param("username", "liam").param("password", "Secret#123")));
    Client client = new Client(mockMvc);
    FormLoginTest.login(client, "liam", "Secret#123");

    // A session alone shows no token and an expiry of 0.
    String withoutToken = client.perform(get("/me")).getContentAsString();
    assertThat((Object) JsonPath.read(withoutToken, "$.token")).isNull();
    assertThat((Integer) JsonPath.read(withoutToken, "$.expires")).isZero();
    // The same session plus an AuthToken cookie makes /me report the cookie's token.
    String withCookie = client.perform(get("/me").cookie(new Cookie("AuthToken", token))).getContentAsString();
    assertThat((String) JsonPath.read(withCookie, "$.token")).isEqualTo(token);
  }
}
