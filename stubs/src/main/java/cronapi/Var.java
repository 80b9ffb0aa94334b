/*
 * Stand-in for the maker's runtime library (cronapi.Var), which cannot be had: a value holder,
 * optionally named, that a JSON request body binds to.
 */
package cronapi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collection;
import java.util.Map;

public class Var {

  public enum Type { NULL, BOOLEAN, STRING, NUMBER, MAP, LIST, OBJECT }

  private final String name;
  private final Object object;

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public Var(Object object) {
    this(null, object);
  }

  private Var(String name, Object object) {
    this.name = name;
    this.object = object instanceof Var var ? var.getObject() : object;
  }

  public static Var valueOf(Object object) {
    return new Var(object);
  }

  public static Var valueOf(String name, Object object) {
    return new Var(name, object);
  }

  public String getName() {
    return name;
  }

  @JsonValue
  public Object getObject() {
    return object;
  }

  public Map getObjectAsMap() {
    return (Map) object;
  }

  public boolean getObjectAsBoolean() {
    if (object instanceof Boolean bool) {
      return bool;
    }
    if (object instanceof Number number) {
      return number.doubleValue() != 0;
    }
    return object != null && Boolean.parseBoolean(object.toString());
  }

  /**
   * Sets one field of a map value.
   */
  public void set(String field, Object value) {
    getObjectAsMap().put(field, value);
  }

  public Type getType() {
    if (object == null) {
      return Type.NULL;
    }
    if (object instanceof Boolean) {
      return Type.BOOLEAN;
    }
    if (object instanceof CharSequence) {
      return Type.STRING;
    }
    if (object instanceof Number) {
      return Type.NUMBER;
    }
    if (object instanceof Map) {
      return Type.MAP;
    }
    if (object instanceof Collection) {
      return Type.LIST;
    }
    return Type.OBJECT;
  }

  public boolean isEmptyOrNull() {
    return object == null
        || (object instanceof CharSequence text && text.length() == 0)
        || (object instanceof Collection<?> collection && collection.isEmpty())
        || (object instanceof Map<?, ?> map && map.isEmpty());
  }

  @Override
  public String toString() {
    return String.valueOf(object);
  }
}
