/*
 * Unchecked exception carrying only a message; its ResponseStatus annotation makes Spring MVC
 * answer HTTP 422 when it escapes a handler.
 */
package briletix.framework;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.UNPROCESSABLE_ENTITY)
public class CannotChangePasswordException extends RuntimeException {

  public CannotChangePasswordException(String message) {
    super(message);
  }
}
