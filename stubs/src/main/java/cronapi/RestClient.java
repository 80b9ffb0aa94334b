/*
 * Stand-in for the maker's runtime library (cronapi.RestClient), which cannot be had. It reads the
 * request the current thread is serving.
 */
package cronapi;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class RestClient {

  private final HttpServletRequest request;

  private RestClient(HttpServletRequest request) {
    this.request = request;
  }

  public static RestClient getRestClient() {
    ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
    return new RestClient(attributes == null ? null : attributes.getRequest());
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  /**
   * The token the request carries in the X-AUTH-TOKEN header, or null.
   */
  public String getToken() {
    return request == null ? null : request.getHeader("X-AUTH-TOKEN");
  }

  public String getHost() {
    return request == null ? null : request.getRemoteAddr();
  }

  public String getAgent() {
    return request == null ? null : request.getHeader("User-Agent");
  }
}
