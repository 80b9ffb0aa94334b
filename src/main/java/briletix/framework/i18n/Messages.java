/*
 * Looks up message texts, first in a bundle bound to the current thread and otherwise in the
 * default bundle.
 */
package briletix.framework.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

  private static final String BUNDLE_NAME = "briletix.framework.i18n.Messages";

  /**
   * The bundle bound to the current thread, if any; the default bundle serves otherwise.
   */
  public static final ThreadLocal<ResourceBundle> RESOURCE_BUNDLE = new ThreadLocal<>();

  public static String getString(String key) {
    ResourceBundle bundle = RESOURCE_BUNDLE.get();
    try {
      return (bundle != null ? bundle : ResourceBundle.getBundle(BUNDLE_NAME)).getString(key);
    } catch (MissingResourceException e) {
      // A missing key returns the key itself instead of throwing.
      return key;
    }
  }

  public static String getString(String key, Object... args) {
    // The text is used as a MessageFormat pattern: "Hello {0}" with "Ana" gives "Hello Ana". A
    // missing key is formatted as the pattern.
    return MessageFormat.format(getString(key), args);
  }
}
