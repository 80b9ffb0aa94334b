/*
 * Calls ApiAuthenticationFailureHandler directly with a mock request and response and checks that
 * a LockedException answers 401 with User is locked, and another AuthenticationException answers
 * 401 with text starting Authentication error.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;

/**
 * The failures that count no attempt: each answers 401 with its own text.
 */
class ApiAuthenticationFailureHandlerTest {

  /**
   * Asserts the 401 once here, so each test compares only the message passed to sendError.
   */
  private String failWith(AuthenticationException exception) throws Exception {
    MockHttpServletResponse response = new MockHttpServletResponse();
    new ApiAuthenticationFailureHandler().onAuthenticationFailure(new MockHttpServletRequest(), response, exception);
    assertThat(response.getStatus()).isEqualTo(401);
    return response.getErrorMessage();
  }

  @Test
  void lockedAndOtherFailuresHaveTheirOwnText() throws Exception {
    assertThat(failWith(new LockedException("locked"))).isEqualTo("User is locked");
    assertThat(failWith(new AuthenticationServiceException("boom"))).startsWith("Authentication error");
  }
}
