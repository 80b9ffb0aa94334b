package blockly;

import cronapi.Var;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's blockly functions that the tests configure as events.
 */
public class Events {

  public static final List<String> CALLS = new CopyOnWriteArrayList<>();

  public static Var onSystemStarts() {
    CALLS.add("onSystemStarts");
    return Var.valueOf(null);
  }

  /**
   * Admits the password "letmein" with the answer "yes", refuses "false" with false, and answers
   * nothing for any other.
   */
  public static Var authenticate(Var username, Var password) {
    CALLS.add("onAuthenticate " + username);
    return switch (String.valueOf(password.getObject())) {
      case "letmein" -> Var.valueOf("yes");
      case "false" -> Var.valueOf(false);
      default -> Var.valueOf("");
    };
  }

  public static Var resetPassword(Var username, Var password) {
    CALLS.add("onResetPassword " + username + " " + password);
    return Var.valueOf(true);
  }
}
