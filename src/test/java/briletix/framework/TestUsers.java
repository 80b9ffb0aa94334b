package briletix.framework;

import cronapi.Var;

import briletix.framework.api.ApiManager;

import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stores users as sign-up does.
 */
public class TestUsers {

  public static void create(String username, String password) {
    String email = username + "@example.com";
    ApiManager.createUser(Var.valueOf(Map.of("username", username, "email", email, "password", password,
        "name", username, "normalizedUserName", username, "normalizedEmail", email)));
  }

  /**
   * Gives the user a role, creating the role when it is missing.
   */
  public static void grantRole(JdbcTemplate jdbcTemplate, String username, String role) {
    jdbcTemplate.update("MERGE INTO BRILETIX_ROLE (NAME) KEY (NAME) VALUES (?)", role);
    // The user's ID is selected by name, so an unknown username inserts nothing.
    jdbcTemplate.update("INSERT INTO BRILETIX_USER_ROLE (USER_ID, ROLES_NAME) SELECT ID, ? FROM BRILETIX_USER WHERE USERNAME = ?",
        role, username);
  }
}
