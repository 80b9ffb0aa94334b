/*
 * Type-level runtime annotation holding an array of ValidPassword entries, the container form for
 * declaring several on one class.
 */
package briletix.framework.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidPasswords {
  ValidPassword[] value();
}
