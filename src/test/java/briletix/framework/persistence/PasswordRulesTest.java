/*
 * Checks the password rules applied when users are saved through ApiManager, with TestSettings
 * switching rules on per test and reset after each: sequence checks for strong passwords, size and
 * character counts, a history of recent hashes, and storing an already hashed password as given. A
 * refusal is found by unwrapping the thrown exception to a PasswordConstraintException whose
 * message lists the broken rules.
 */
package briletix.framework.persistence;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import briletix.framework.TestSettings;
import briletix.framework.TestUsers;
import briletix.framework.api.ApiManager;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCrypt;

/**
 * The settings' password rules and the stored hashes, when a user is saved.
 */
@SpringBootTest
class PasswordRulesTest {

  @Autowired
  private JdbcTemplate jdbcTemplate;

  @AfterEach
  void resetSettings() {
    TestSettings.reset();
  }

  /**
   * The save must throw, and unwrap must yield a PasswordConstraintException, or the assertion
   * fails as refused.
   */
  private String refusal(Runnable save) {
    Throwable thrown = org.assertj.core.api.Assertions.catchThrowable(save::run);
    assertThat(PasswordConstraintException.unwrap(thrown)).as("refused").isNotNull();
    return PasswordConstraintException.unwrap(thrown).getMessage();
  }

  /**
   * updatePassword throws a checked exception, so it is rethrown unchecked to fit refusal's
   * Runnable.
   */
  private void updatePassword(String username, String password) {
    try {
      ApiManager.byUser(username).updatePassword(password);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private List<String> history(String username) {
    return List.of(jdbcTemplate.queryForObject("SELECT PASSWORDHISTORY FROM BRILETIX_USER WHERE USERNAME = ?", String.class, username).split(","));
  }

  @Test
  void sequencesAreRefusedOnlyForStrongPasswords() {
    // tina's save comes before onlyStrong is on, so the same password passes then and is refused
    // for uma after.
    TestUsers.create("tina", "Xyz#1234");
    TestSettings.set("password", "{\"onlyStrong\": true}");
    assertThat(refusal(() -> TestUsers.create("uma", "Xyz#1234"))).contains("illegal alphabetical sequence 'Xyz'", "illegal numerical sequence");
    assertThat(refusal(() -> TestUsers.create("uma", "Qwe#1357"))).contains("illegal QWERTY sequence 'Qwe'");
  }

  @Test
  void eachRuleOfTheSettingsIsChecked() {
    TestSettings.set("password", "{\"minSize\": 10, \"minUpperCase\": 2, \"minDigit\": 2, \"minSpecial\": 2}");
    assertThat(refusal(() -> TestUsers.create("vera", "Ab#1cdefg"))).contains("10 or more characters",
        "2 or more uppercase", "2 or more digit", "2 or more special");
    assertThat(refusal(() -> TestUsers.create("vera", "AB#1cdefgh9ijklmnop!"))).contains("no more than 16 characters");
    // Eleven characters with A and B, 1 and 9, # and ! meets every rule set above.
    TestUsers.create("vera", "AB#1cdefg9!");
  }

  @Test
  void historyKeepsTheThreeNewestHashesAndRefusesThem() {
    TestUsers.create("walt", "First#111");
    updatePassword("walt", "Second#222");
    updatePassword("walt", "Third#333");
    updatePassword("walt", "Fourth#444");

    List<String> history = history("walt");
    // Four passwords were set and three hashes remain, newest first; Second#222 is still among
    // them and refused, while First#111, the oldest, has dropped out and is accepted.
    assertThat(history).hasSize(3);
    assertThat(BCrypt.checkpw("Fourth#444", history.get(0))).isTrue();
    assertThat(refusal(() -> updatePassword("walt", "Second#222"))).contains("matches one of 3 previous passwords");
    updatePassword("walt", "First#111");
  }

  @Test
  void storedHashIsNotHashedAgain() {
    String hash = PasswordEncoder.getPasswordEncoder().encode("Secret#123");
    TestUsers.create("xena", hash);
    assertThat(jdbcTemplate.queryForObject("SELECT PASSWORD FROM BRILETIX_USER WHERE USERNAME = 'xena'", String.class)).isEqualTo(hash);
    assertThat(history("xena")).containsExactly(hash);
  }
}
