/*
 * Integration tests that run the full application through MockMvc and read the database with
 * JdbcTemplate. A form login must leave a SPRING_SESSION row that expires after 3600 idle seconds,
 * and only the form login may be refused for a missing CSRF token. The session store's customizer
 * is chosen from the JDBC URL alone, which is tested on mocked DataSources.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import briletix.framework.Client;
import briletix.framework.TestUsers;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.session.jdbc.MySqlJdbcIndexedSessionRepositoryCustomizer;
import org.springframework.session.jdbc.PostgreSqlJdbcIndexedSessionRepositoryCustomizer;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Sessions in the database, CSRF and the session store's dialect.
 */
@SpringBootTest
@AutoConfigureMockMvc
class SessionTest {

  @Autowired
  private MockMvc mockMvc;

  @Autowired
  private JdbcTemplate jdbcTemplate;

  /**
   * Sets no expectations, so a 401 or 403 comes back as a number to assert on instead of failing
   * inside perform.
   */
  private int status(org.springframework.test.web.servlet.RequestBuilder request) throws Exception {
    return mockMvc.perform(request).andReturn().getResponse().getStatus();
  }

  @Test
  void loginSessionIsStoredWithTheTokenLifetime() throws Exception {
    TestUsers.create("ulla", "Secret#123");
    assertThat(FormLoginTest.login(new Client(mockMvc), "ulla", "Secret#123").getStatus()).isEqualTo(200);

    // queryForMap needs exactly one matching row, so a second stored session for ulla fails the
    // test as surely as a missing one.
    Map<String, Object> session = jdbcTemplate.queryForMap("SELECT MAX_INACTIVE_INTERVAL FROM SPRING_SESSION WHERE PRINCIPAL_NAME = 'ulla'");
    // 3600 seconds is one hour, the same lifetime TokenLoginTest expects for expires_in.
    assertThat(session.get("MAX_INACTIVE_INTERVAL")).isEqualTo(3600);
  }

  @Test
  void postsNeedTheCsrfTokenExceptSignUpTokenLoginAndTokenRequests() throws Exception {
    // The form login, sent without a CSRF token, is refused with 403; each POST below gets past
    // that check and fails later for its own reason.
    assertThat(status(post("/login").param("username", "ulla").param("password", "x"))).isEqualTo(403);
    assertThat(status(post("/auth/signup").contentType(MediaType.APPLICATION_JSON)
        .content("{\"username\": \"vic\", \"email\": \"vic@example.com\", \"password\": \"weak\"}"))).isEqualTo(400);
    assertThat(status(post("/auth").param("username", "nobody").param("password", "x"))).isEqualTo(401);
    // Carrying X-AUTH-TOKEN also skips the CSRF check, and the garbage token itself is what gives
    // 401.
    assertThat(status(post("/api/orders").header("X-AUTH-TOKEN", "garbage").header("X-Requested-With", "XMLHttpRequest"))).isEqualTo(401);
  }

  /**
   * Only the chain from DataSource down to getURL is stubbed; any other call on these mocks
   * returns Mockito's defaults.
   */
  private static DataSource databaseAt(String url) throws Exception {
    DataSource dataSource = mock(DataSource.class);
    Connection connection = mock(Connection.class);
    DatabaseMetaData metaData = mock(DatabaseMetaData.class);
    when(dataSource.getConnection()).thenReturn(connection);
    when(connection.getMetaData()).thenReturn(metaData);
    when(metaData.getURL()).thenReturn(url);
    return dataSource;
  }

  @Test
  void sessionStoreDialectFollowsTheDatabase() throws Exception {
    // The nulls hold only while sessionRepositoryCustomizer uses nothing but its DataSource
    // argument.
    SessionConfiguration configuration = new SessionConfiguration(null, null, null, null, null);
    assertThat(configuration.sessionRepositoryCustomizer(databaseAt("jdbc:postgresql://db/app")))
        .isInstanceOf(PostgreSqlJdbcIndexedSessionRepositoryCustomizer.class);
    assertThat(configuration.sessionRepositoryCustomizer(databaseAt("jdbc:mariadb://db/app")))
        .isInstanceOf(MySqlJdbcIndexedSessionRepositoryCustomizer.class);
    // Other databases, H2 here, get a customizer class from the application's own package rather
    // than one from Spring Session.
    assertThat(configuration.sessionRepositoryCustomizer(databaseAt("jdbc:h2:mem:app")).getClass().getPackageName())
        .isEqualTo(SessionConfiguration.class.getPackageName());
  }
}
