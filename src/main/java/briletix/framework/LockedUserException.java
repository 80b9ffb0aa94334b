/*
 * Spring Security authentication failure for a locked account; its ResponseStatus annotation maps
 * it to HTTP 423 when it reaches Spring MVC.
 */
package briletix.framework;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.LOCKED)
public class LockedUserException extends AuthenticationException {

  public LockedUserException(String message) {
    super(message);
  }
}
