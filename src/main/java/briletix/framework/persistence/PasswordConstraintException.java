package briletix.framework.persistence;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * A password that breaks the rules. From an MVC handler it answers HTTP 400 with the rule
 * messages.
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST)
public class PasswordConstraintException extends RuntimeException {

  public PasswordConstraintException(String message) {
    super(message);
  }

  /**
   * This exception, or one made from the ValidPassword violations, found in the cause chain; else
   * null.
   */
  public static PasswordConstraintException unwrap(Throwable throwable) {
    for (Throwable cause = throwable; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
      if (cause instanceof PasswordConstraintException passwordConstraintException) {
        return passwordConstraintException;
      }
      if (cause instanceof ConstraintViolationException violationException) {
        String messages = violationException.getConstraintViolations().stream()
            .filter(violation -> violation.getConstraintDescriptor().getAnnotation() instanceof ValidPassword)
            .map(ConstraintViolation::getMessage)
            .collect(Collectors.joining(" "));
        if (!messages.isEmpty()) {
          return new PasswordConstraintException(messages);
        }
      }
    }
    return null;
  }
}
