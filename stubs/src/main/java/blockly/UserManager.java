/*
 * Stand-in for the application's blockly mail function (blockly.UserManager), which lies outside
 * this project. Instead of sending mail it appends the message to the mail drop file, by default
 * briletix-mail.txt in the temporary directory, where a run can read it.
 */
package blockly;

import cronapi.Var;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class UserManager {

  public static final Path MAIL_DROP = Path.of(System.getProperty("briletix.mail.drop",
      System.getProperty("java.io.tmpdir") + "/briletix-mail.txt"));

  public static Var sendResetPasswordEmail(Var email, Var name, Var token) throws IOException {
    String message = "to=" + email + "\tname=" + name + "\ttoken=" + token + System.lineSeparator();
    Files.writeString(MAIL_DROP, message, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    return Var.valueOf(true);
  }
}
