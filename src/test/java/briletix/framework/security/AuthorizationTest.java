/*
 * Checks access control end to end through MockMvc: roles and securables are written straight to
 * their tables, users get a token from /auth, and script requests show which paths each identity
 * reaches. It also checks the authorities GrantedAuthorityRepository builds for a user and the
 * CORS answers to cross-origin requests.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import briletix.framework.TestUsers;
import briletix.framework.api.ApiManager;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Access from roles and securables, and cross-origin requests.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AuthorizationTest {

  @Autowired
  private MockMvc mockMvc;

  @Autowired
  private JdbcTemplate jdbcTemplate;

  @Autowired
  private GrantedAuthorityRepository grantedAuthorityRepository;

  /**
   * Writes the role, the securable with its comma-separated path patterns, which may be null, and
   * the link between them; MERGE keyed on the names lets the same grant run again without
   * duplicate rows.
   */
  private void grant(String role, String securable, String pattern) {
    ApiManager.getPublicSecurables(); // the unit makes its tables on first use
    jdbcTemplate.update("MERGE INTO BRILETIX_ROLE (NAME) KEY (NAME) VALUES (?)", role);
    jdbcTemplate.update("MERGE INTO BRILETIX_SECURABLE (NAME, PATTERN) KEY (NAME) VALUES (?, ?)", securable, pattern);
    jdbcTemplate.update("MERGE INTO BRILETIX_ROLE_SECURABLE (ROLE_NAME, SECURABLES_NAME) KEY (ROLE_NAME, SECURABLES_NAME) VALUES (?, ?)", role, securable);
  }

  /**
   * Posts the password every user here is created with and reads access_token from the JSON body.
   */
  private String token(String username) throws Exception {
    return JsonPath.read(mockMvc.perform(post("/auth").param("username", username).param("password", "Secret#123"))
        .andReturn().getResponse().getContentAsString(), "$.access_token");
  }

  /**
   * The X-Requested-With header makes each request a script request, which per FormLoginTest gets
   * 401 rather than a redirect when no login is present.
   */
  private int status(MockHttpServletRequestBuilder request) throws Exception {
    return mockMvc.perform(request.header("X-Requested-With", "XMLHttpRequest")).andReturn().getResponse().getStatus();
  }

  @Test
  void roleSecurablesOpenExactlyTheirPaths() throws Exception {
    grant("Sales", "OrdersView", "/api/orders/**,/api/invoices");
    TestUsers.create("yuri", "Secret#123");
    TestUsers.grantRole(jdbcTemplate, "yuri", "Sales");
    String token = token("yuri");

    assertThat(status(get("/api/orders/1").header("X-AUTH-TOKEN", token))).isEqualTo(404);
    assertThat(status(get("/api/invoices").header("X-AUTH-TOKEN", token))).isEqualTo(404);
    assertThat(status(get("/api/customers").header("X-AUTH-TOKEN", token))).isEqualTo(403);
    assertThat(status(get("/api/orders/1"))).isEqualTo(401);
  }

  @Test
  void administratorsPassEverywhere() throws Exception {
    TestUsers.create("zoe", "Secret#123");
    TestUsers.grantRole(jdbcTemplate, "zoe", "Administrators");
    // Administrators is granted no securable here, yet the test expects its member through on any
    // path.
    assertThat(status(get("/api/anything").header("X-AUTH-TOKEN", token("zoe")))).isEqualTo(404);
  }

  @Test
  void anonymousReachesInfrastructureAndPublicViewsOnly() throws Exception {
    // 404: security let the request through to the application, which has no such page.
    grant("Public", "Catalog", "/catalog/**");
    assertThat(status(get("/authproviders"))).isEqualTo(200);
    // Anonymous requests reach /login and paths of Public securables; /me and /api need a login
    // and answer 401, and a POST to /logout without a CSRF token is refused with 403.
    assertThat(status(get("/login"))).isEqualTo(404);
    assertThat(status(get("/catalog/books"))).isEqualTo(404);
    assertThat(status(get("/me"))).isEqualTo(401);
    assertThat(status(post("/logout"))).isEqualTo(403);
    assertThat(status(get("/api/orders/1"))).isEqualTo(401);
  }

  @Test
  void authoritiesAreRolesAndAllTheirSecurablesSortedOnce() {
    grant("Authenticated", "Profile", null); // beside UserAuthentication
    grant("Buyers", "PurchasesView", "/api/purchases/**");
    grant("Buyers", "Cart", null);
    TestUsers.create("adam", "Secret#123");
    TestUsers.grantRole(jdbcTemplate, "adam", "Buyers");
    jdbcTemplate.update("INSERT INTO BRILETIX_USER_SECURABLE (USER_ID, SECURABLES_NAME) SELECT ID, 'Cart' FROM BRILETIX_USER WHERE USERNAME = 'adam'");

    // Expected: the role Buyers, the securables of Buyers (Cart, PurchasesView) and of the
    // Authenticated and Public roles (Profile, UserAuthentication, PublicAuthentication), with
    // Cart once though granted both by role and directly, all sorted by name.
    assertThat(grantedAuthorityRepository.findAll("adam")).extracting(GrantedAuthority::getAuthority)
        .containsExactly("Buyers", "Cart", "Profile", "PublicAuthentication", "PurchasesView", "UserAuthentication");
  }

  @Test
  void crossOriginRequestsAreAllowedAndPreflightsAnswered() throws Exception {
    MockHttpServletResponse preflight = mockMvc.perform(options("/api/orders/1").header("Origin", "https://shop.example")
        .header("Access-Control-Request-Method", "PUT").header("Access-Control-Request-Headers", "X-AUTH-TOKEN"))
        .andReturn().getResponse();
    // The preflight's origin, method and header are each echoed back as asked.
    assertThat(preflight.getStatus()).isEqualTo(200);
    assertThat(preflight.getHeader("Access-Control-Allow-Origin")).isEqualTo("https://shop.example");
    assertThat(preflight.getHeader("Access-Control-Allow-Methods")).isEqualTo("PUT");
    assertThat(preflight.getHeader("Access-Control-Allow-Headers")).isEqualTo("X-AUTH-TOKEN");

    MockHttpServletResponse crossOrigin = mockMvc.perform(get("/authproviders").header("Origin", "https://shop.example")).andReturn().getResponse();
    assertThat(crossOrigin.getStatus()).isEqualTo(200);
    // Cross-origin responses allow credentials, and a request without Origin gets no CORS header.
    assertThat(crossOrigin.getHeader("Access-Control-Allow-Credentials")).isEqualTo("true");
    assertThat(mockMvc.perform(get("/authproviders")).andReturn().getResponse().getHeader("Access-Control-Allow-Origin")).isNull();
  }
}
