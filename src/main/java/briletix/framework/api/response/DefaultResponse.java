/*
 * A status code and message; parseResponse sets both and returns this same instance for chaining.
 */
package briletix.framework.api.response;

import lombok.Getter;

@Getter
public class DefaultResponse {

  private int status;
  private String message;

  public DefaultResponse parseResponse(int status, String message) {
    this.status = status;
    this.message = message;
    return this;
  }
}
