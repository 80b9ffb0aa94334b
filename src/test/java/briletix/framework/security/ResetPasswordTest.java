/*
 * Requests a password reset, which writes mails to the UserManager.MAIL_DROP file, and confirms it
 * with the token found in the mail. Token login then shows which password holds. The other tests
 * build tokens directly with TokenUtils to cover an expired token, one without the reset scope,
 * one carrying an encrypted one-time password, and a configured onResetPassword event. Settings
 * are reset after each test.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import briletix.framework.Client;
import briletix.framework.TestSettings;
import briletix.framework.TestUsers;
import briletix.framework.authentication.token.TokenUtils;
import briletix.framework.core.BriletixSettingsService;

import blockly.Events;
import blockly.UserManager;

import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The password reset and its confirmation.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ResetPasswordTest {

  /**
   * The reset confirmation accepts only tokens that carry this scope.
   */
  private static final String SCOPE = "update:current_user:password";

  @Autowired
  private MockMvc mockMvc;

  @Autowired
  private BriletixSettingsService settingsService;

  @AfterEach
  void resetSettings() {
    TestSettings.reset();
  }

  /**
   * The lines the mail drop received while the request ran.
   */
  private List<String> mailsDuring(String email) throws Exception {
    // The current size of the mail drop, so only the text appended during this request is read
    // back.
    long before = Files.exists(UserManager.MAIL_DROP) ? Files.size(UserManager.MAIL_DROP) : 0;
    Client client = new Client(mockMvc);
    client.perform(get("/authproviders"));
    MockHttpServletResponse response = client.perform(post("/auth/reset-password").param("email", email));
    // The reply is "{}" for known and unknown addresses alike, so the mail drop is the only sign
    // that a mail was sent.
    assertThat(response.getContentAsString()).isEqualTo("{}");
    if (!Files.exists(UserManager.MAIL_DROP)) {
      return List.of();
    }
    String mails = Files.readString(UserManager.MAIL_DROP).substring((int) before);
    // No new text gives an empty list; otherwise there is one entry per line, split on the
    // platform line separator.
    return mails.isEmpty() ? List.of() : List.of(mails.split(System.lineSeparator()));
  }

  private MockHttpServletResponse confirm(String token, String password, String otp) throws Exception {
    var request = post("/auth/confirm-reset-password").header("X-AUTH-TOKEN", token).param("password", password);
    // The otp parameter is sent only when one is given.
    return mockMvc.perform(otp == null ? request : request.param("otp", otp)).andReturn().getResponse();
  }

  private int tokenLogin(String username, String password) throws Exception {
    return mockMvc.perform(post("/auth").param("username", username).param("password", password)).andReturn().getResponse().getStatus();
  }

  @Test
  void mailedTokenSetsTheNewPassword() throws Exception {
    TestUsers.create("paul", "Secret#123");
    List<String> mails = mailsDuring("paul@example.com");
    assertThat(mails).hasSize(1);
    // The token is everything after "token=", which is 6 characters long.
    String token = mails.get(0).substring(mails.get(0).indexOf("token=") + 6);
    assertThat(TokenUtils.getScopeFromToken(token)).containsExactly(SCOPE);
    // An address with no user behind it produces no mail.
    assertThat(mailsDuring("nobody@example.com")).isEmpty();

    assertThat(confirm(token, "Newpass#456", null).getStatus()).isEqualTo(200);
    assertThat(tokenLogin("paul", "Newpass#456")).isEqualTo(200);
    // The old password no longer works once the reset is confirmed.
    assertThat(tokenLogin("paul", "Secret#123")).isEqualTo(401);
  }

  @Test
  void expiredAndUnscopedTokensAreRefused() throws Exception {
    TestUsers.create("quinn", "Secret#123");
    // The expiry date is one second in the past.
    String expired = TokenUtils.generateToken(Map.of("sub", "quinn", "scope", SCOPE), new Date(System.currentTimeMillis() - 1000), null);
    // There is no scope claim, so the reset scope is missing.
    String unscoped = TokenUtils.generateToken(Map.of("sub", "quinn"), null, null);

    MockHttpServletResponse expiredResponse = confirm(expired, "Newpass#456", null);
    assertThat(expiredResponse.getStatus()).isEqualTo(403);
    assertThat(expiredResponse.getContentAsString()).contains("The reset password token has expired");
    assertThat(confirm(unscoped, "Newpass#456", null).getStatus()).isEqualTo(403);
    // Both refusals left the password unchanged.
    assertThat(tokenLogin("quinn", "Secret#123")).isEqualTo(200);
  }

  @Test
  void tokenWithAnOtpNeedsTheMatchingOtp() throws Exception {
    TestUsers.create("rose", "Secret#123");
    // The otp claim holds the code encrypted with the application's own key and salt, while the
    // request sends it in plain text.
    String otp = Encryptors.text(settingsService.getEncryptionKey(), settingsService.getEncryptionSalt()).encrypt("424242");
    String token = TokenUtils.generateToken(Map.of("sub", "rose", "scope", SCOPE, "otp", otp), null, null);

    // A token with an otp claim is refused when no otp is sent.
    assertThat(confirm(token, "Newpass#456", null).getStatus()).isEqualTo(403);
    assertThat(confirm(token, "Newpass#456", "111111").getContentAsString()).contains("Invalid one-time password");
    assertThat(confirm(token, "Newpass#456", "424242").getStatus()).isEqualTo(200);
    assertThat(tokenLogin("rose", "Newpass#456")).isEqualTo(200);
  }

  @Test
  void onResetPasswordReplacesTheUpdate() throws Exception {
    TestUsers.create("sam", "Secret#123");
    // With onResetPassword configured, the event receives the user and new password instead of the
    // stored password being updated.
    TestSettings.set("events", "{\"onResetPassword\": \"Events:resetPassword\"}");
    String token = TokenUtils.generateToken(Map.of("sub", "sam", "scope", SCOPE), null, null);

    assertThat(confirm(token, "Newpass#456", null).getStatus()).isEqualTo(200);
    assertThat(Events.CALLS).contains("onResetPassword sam Newpass#456");
    // The old password still works, since the event replaced the update.
    assertThat(tokenLogin("sam", "Secret#123")).isEqualTo(200);
  }
}
