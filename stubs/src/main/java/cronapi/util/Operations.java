/*
 * Stand-in for the maker's runtime library (cronapi.util.Operations), which cannot be had.
 * callBlockly runs a blockly function given as "Class:method": the public static method of that
 * name in blockly.Class that takes one Var per argument.
 */
package cronapi.util;

import cronapi.Var;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class Operations {

  public static Var callBlockly(Var reference, Var... params) throws Exception {
    String[] parts = reference.getObject().toString().split(":");
    Class<?> type = Class.forName("blockly." + parts[0]);
    Method method = Arrays.stream(type.getMethods())
        .filter(m -> m.getName().equals(parts[1]) && Modifier.isStatic(m.getModifiers()))
        .filter(m -> m.getParameterCount() == params.length)
        .filter(m -> Arrays.stream(m.getParameterTypes()).allMatch(Var.class::equals))
        .findFirst()
        .orElseThrow(() -> new NoSuchMethodException(reference.getObject().toString()));
    try {
      return Var.valueOf(method.invoke(null, (Object[]) params));
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof Exception cause ? cause : e;
    }
  }
}
