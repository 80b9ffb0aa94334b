/*
 * Hashes passwords with BCrypt through one shared instance and tells stored hashes apart from
 * plaintext.
 */
package briletix.framework.persistence;

import java.util.regex.Pattern;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * BCrypt, as the login's BCryptPasswordEncoder checks it.
 */
public class PasswordEncoder {

  private static final PasswordEncoder INSTANCE = new PasswordEncoder();
  /**
   * Matches a whole BCrypt string: "$2", an optional a, b or y, "$", a two-digit cost, "$", then
   * 53 characters holding salt and hash.
   */
  private static final Pattern BCRYPT_HASH = Pattern.compile("\\A\\$2[aby]?\\$\\d\\d\\$[./0-9A-Za-z]{53}");

  private final BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();

  public static PasswordEncoder getPasswordEncoder() {
    return INSTANCE;
  }

  public String encode(String password) {
    return encoder.encode(password);
  }

  public boolean isEncoded(String password) {
    // A null value never counts as encoded.
    return password != null && BCRYPT_HASH.matcher(password).matches();
  }
}
