package briletix.framework;

import cronapi.Var;

import briletix.framework.api.ApiManager;

import java.util.Map;

/**
 * Stores users as sign-up does.
 */
public class TestUsers {

  public static void create(String username, String password) {
    String email = username + "@example.com";
    ApiManager.createUser(Var.valueOf(Map.of("username", username, "email", email, "password", password,
        "name", username, "normalizedUserName", username, "normalizedEmail", email)));
  }
}
