/*
 * A test client over MockMvc that acts like a browser script: each perform sends the cookies and
 * CSRF token kept from earlier responses, then updates both from the new response. One Client is
 * one session, so tests start a new one to begin fresh.
 */
package briletix.framework;

import jakarta.servlet.http.Cookie;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A script client: keeps the cookies it is given and sends back the CSRF token that the last
 * response carried in its X-CSRF-TOKEN header.
 */
public class Client {

  private final MockMvc mockMvc;
  private final Map<String, Cookie> cookies = new LinkedHashMap<>();
  private String csrfToken;

  public Client(MockMvc mockMvc) {
    this.mockMvc = mockMvc;
  }

  public MockHttpServletResponse perform(MockHttpServletRequestBuilder request) throws Exception {
    if (!cookies.isEmpty()) {
      request.cookie(cookies.values().toArray(Cookie[]::new));
    }
    if (csrfToken != null) {
      request.header("X-CSRF-TOKEN", csrfToken);
    }
    MockHttpServletResponse response = mockMvc.perform(request).andReturn().getResponse();
    for (Cookie cookie : response.getCookies()) {
      // Max age 0 is the server deleting the cookie, as at logout, so it is dropped instead of
      // being sent again.
      if (cookie.getMaxAge() == 0) {
        cookies.remove(cookie.getName());
      } else {
        cookies.put(cookie.getName(), cookie);
      }
    }
    // A response without the header keeps the earlier token.
    if (response.getHeader("X-CSRF-TOKEN") != null) {
      csrfToken = response.getHeader("X-CSRF-TOKEN");
    }
    return response;
  }
}
