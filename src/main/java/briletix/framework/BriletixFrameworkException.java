/*
 * Unchecked exception for framework failures, with the four standard constructors so callers can
 * attach a message, a cause, both or neither.
 */
package briletix.framework;

public class BriletixFrameworkException extends RuntimeException {

  public BriletixFrameworkException() {
  }

  public BriletixFrameworkException(String message) {
    super(message);
  }

  public BriletixFrameworkException(String message, Throwable cause) {
    super(message, cause);
  }

  public BriletixFrameworkException(Throwable cause) {
    super(cause);
  }

}
