/*
 * Stand-in for the maker's runtime library (cronapi.CronapiBeanConfigurator), which cannot be had.
 * INIT_PARAMS shows the init parameters of the servlet context that serves the current request.
 */
package cronapi;

import jakarta.servlet.ServletContext;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CronapiBeanConfigurator {

  public static final Map<String, String> INIT_PARAMS = new AbstractMap<>() {
    @Override
    public Set<Entry<String, String>> entrySet() {
      var request = RestClient.getRestClient().getRequest();
      if (request == null) {
        return Set.of();
      }
      ServletContext context = request.getServletContext();
      return Collections.list(context.getInitParameterNames()).stream()
          .map(name -> Map.entry(name, context.getInitParameter(name)))
          .collect(Collectors.toSet());
    }
  };
}
