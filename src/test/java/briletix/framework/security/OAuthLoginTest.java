/*
 * Drives OAuth2 login through the running server against mock-oauth2-server, which is started in
 * the static property method. Two registrations, "mock" and "nonceless", both point at the same
 * issuer. Each test uses a cookie-keeping client that never follows redirects, so login() walks
 * the 302 chain by hand: application, provider's authorize endpoint, application callback, final
 * target. The provider is shared by all tests and shut down after them.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;

import briletix.framework.api.ApiManager;

import com.jayway.jsonpath.JsonPath;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * OAuth2 login against a real OpenID Connect provider, mock-oauth2-server, through
 * the running server.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OAuthLoginTest {

  /**
   * Static so that startProvider can start it before the context and pass its issuer URLs into the
   * registrations.
   */
  private static final MockOAuth2Server PROVIDER = new MockOAuth2Server();
  /**
   * A phone browser's User-Agent; with it, the callback redirect ends at a URL carrying a token.
   */
  private static final String MOBILE = "Mozilla/5.0 (Linux; Android 14) Mobile Safari/537.36";

  @LocalServerPort
  private int port;

  @Autowired
  private JdbcTemplate jdbcTemplate;

  /**
   * The cookie manager carries the session between steps of one login. Since JUnit makes a new
   * test instance per method, each test starts with an empty cookie jar.
   */
  private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NEVER).build();

  @DynamicPropertySource
  static void startProvider(DynamicPropertyRegistry registry) {
    PROVIDER.start();
    String issuer = PROVIDER.issuerUrl("issuer").toString();
    registry.add("briletix.security.oauth.enabled", () -> "true");
    for (String name : List.of("mock", "nonceless")) {
      // The index order decides the order in which /authproviders lists the registrations.
      String prefix = "briletix.security.oauth.registrations[" + (name.equals("mock") ? 0 : 1) + "].";
      registry.add(prefix + "name", () -> name);
      registry.add(prefix + "displayName", () -> "Mock " + name);
      registry.add(prefix + "clientId", () -> "client");
      registry.add(prefix + "clientSecret", () -> "secret");
      registry.add(prefix + "authorizationUri", () -> issuer + "/authorize");
      registry.add(prefix + "tokenUri", () -> issuer + "/token");
      registry.add(prefix + "userInfoUri", () -> issuer + "/userinfo");
      registry.add(prefix + "jwkSetUri", () -> issuer + "/jwks");
      registry.add(prefix + "nameAttributeKey", () -> "sub");
      registry.add(prefix + "scope", () -> "openid profile");
      // Only the nonceless registration gets removeNonce=true.
      registry.add(prefix + "removeNonce", () -> String.valueOf(name.equals("nonceless")));
    }
  }

  @AfterAll
  static void stopProvider() {
    PROVIDER.shutdown();
  }

  private HttpResponse<String> get(String url, String... headers) throws Exception {
    // Paths starting with "/" go to the local server; absolute URLs, such as the provider's
    // redirects, are used as given.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("/") ? "http://localhost:" + port + url : url));
    // Headers come as name/value pairs: ("User-Agent", x) sets one header, and an odd count fails
    // on the missing value.
    for (int i = 0; i < headers.length; i += 2) {
      request.header(headers[i], headers[i + 1]);
    }
    return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private String location(HttpResponse<String> response) {
    // The request URI is the assertion's description, so a failure shows which hop did not
    // redirect.
    assertThat(response.statusCode()).as(response.uri().toString()).isEqualTo(302);
    return response.headers().firstValue("Location").orElseThrow();
  }

  /**
   * Runs the login through the provider; returns where the application sends the browser at last.
   */
  private String login(String registration, String subject, String... callbackHeaders) throws Exception {
    // Queues the claims for the next token the provider issues: the subject, audience "client",
    // role Sales, name and an e-mail built from the subject, valid 3600 seconds.
    PROVIDER.enqueueCallback(new DefaultOAuth2TokenCallback("issuer", subject, "JWT", List.of("client"),
        Map.of("roles", List.of("Sales"), "name", "Olivia Mock", "email", subject + "@example.com"), 3600));
    String authorize = location(get("/oauth2/authorization/" + registration));
    // The inner call follows the provider's authorize redirect to the callback URL, and the outer
    // call sends the callback with the given headers and returns its redirect.
    return location(get(location(get(authorize)), callbackHeaders));
  }

  @Test
  void loginMethodsListTheRegistrations() throws Exception {
    String body = get("/authproviders").body();
    assertThat((List<String>) JsonPath.read(body, "$[*].loginURL"))
        .containsExactly("/oauth2/authorization/mock", "/oauth2/authorization/nonceless");
    assertThat((List<String>) JsonPath.read(body, "$[*].method")).containsExactly("oauth2", "oauth2");
  }

  @Test
  void providerLoginCreatesTheUserOnceWithRolesFromTheClaim() throws Exception {
    login("mock", "olivia");
    String me = get("/me", "X-Requested-With", "XMLHttpRequest").body();
    // The Sales role comes from the token's roles claim; PublicAuthentication is added alongside
    // it.
    assertThat(((String) JsonPath.read(me, "$.roles")).split(",")).contains("Sales", "PublicAuthentication");
    assertThat(ApiManager.byUser("olivia").getUser().getEmail()).isEqualTo("olivia@example.com");

    login("mock", "olivia");
    // Logging in again with the same subject leaves exactly one row for olivia.
    assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BRILETIX_USER WHERE USERNAME = 'olivia'", Integer.class)).isOne();
  }

  @Test
  void nonceIsSentUnlessTheRegistrationRemovesIt() throws Exception {
    // Only the authorization redirect of the registration without removeNonce carries a nonce
    // parameter.
    assertThat(location(get("/oauth2/authorization/mock"))).contains("nonce=");
    assertThat(location(get("/oauth2/authorization/nonceless"))).doesNotContain("nonce=");
    login("nonceless", "peter");
    assertThat(get("/me", "X-Requested-With", "XMLHttpRequest").statusCode()).isEqualTo(200);
  }

  @Test
  void mobileClientGetsATokenThatWorks() throws Exception {
    String target = login("mock", "quentin", "User-Agent", MOBILE);
    assertThat(target).contains("/token?_ctk=");
    // The token is everything after "_ctk=", which is 5 characters long.
    String token = target.substring(target.indexOf("_ctk=") + 5);

    // A fresh client without cookies, so only the X-AUTH-TOKEN header can authenticate this
    // request.
    HttpResponse<String> me = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/me"))
        .header("X-AUTH-TOKEN", token).build(), HttpResponse.BodyHandlers.ofString());
    assertThat(me.statusCode()).isEqualTo(200);
    assertThat((String) JsonPath.read(me.body(), "$.user.username")).isEqualTo("quentin");
  }
}
