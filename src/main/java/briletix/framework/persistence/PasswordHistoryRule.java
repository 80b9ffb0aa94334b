package briletix.framework.persistence;

import org.passay.HistoryRule;
import org.passay.PasswordData;
import org.springframework.security.crypto.bcrypt.BCrypt;

/**
 * Refuses a password that matches one of the BCrypt hashes in the history.
 */
public class PasswordHistoryRule extends HistoryRule {

  @Override
  protected boolean matches(String password, PasswordData.Reference reference) {
    String hash = reference.getPassword();
    return PasswordEncoder.getPasswordEncoder().isEncoded(hash) && BCrypt.checkpw(password, hash);
  }
}
