/*
 * Adds configured HTTP headers to every response before the request continues down the filter
 * chain. Headers come from four sources in a fixed order: the application configuration's extra
 * headers, then init parameters, then environment variables, then system properties. setHeader
 * replaces any earlier value with the same name, so a later source wins. For example, a system
 * property overrides an environment variable that sets the same header.
 */
package briletix.framework.security;

import cronapi.CronapiBeanConfigurator;

import briletix.framework.core.model.AppConfiguration;

import jakarta.annotation.Nonnull;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.springframework.web.filter.OncePerRequestFilter;

public class CustomHeadersFilter extends OncePerRequestFilter {

  static final String HEADER_PREFIX = "crn.header.";
  /**
   * Environment variables use their own prefix. For example, CRN_HEADER_X-Test=1 sets header
   * X-Test to 1.
   */
  static final String ENV_VAR_HEADER_PREFIX = "CRN_HEADER_";

  @Override
  protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
    setAppConfigHeaders(response);
    setInitParamsHeaders(response);
    setEnvHeaders(response);
    setSystemPropertiesHeaders(response);
    // The headers are set before the chain runs, so they are in place before later code can commit
    // the response.
    filterChain.doFilter(request, response);
  }

  private void setAppConfigHeaders(HttpServletResponse response) {
    AppConfiguration appConfig = AppConfiguration.getInstance();
    if (appConfig.getExtraHeaders() == null) {
      return;
    }
    appConfig.getExtraHeaders().forEach(header -> response.setHeader(header.getName(), header.getValue()));
  }

  private void setInitParamsHeaders(HttpServletResponse response) {
    setHeadersFromMap(CronapiBeanConfigurator.INIT_PARAMS, HEADER_PREFIX, response);
  }

  private void setEnvHeaders(HttpServletResponse response) {
    setHeadersFromMap(System.getenv(), ENV_VAR_HEADER_PREFIX, response);
  }

  private void setSystemPropertiesHeaders(HttpServletResponse response) {
    setHeadersFromMap(System.getProperties(), HEADER_PREFIX, response);
  }

  /**
   * The header name is the key with the prefix removed. For example,
   * crn.header.X-Frame-Options=DENY gives X-Frame-Options: DENY. Keys without the prefix and null
   * keys are skipped, and a null value becomes an empty header value.
   */
  private void setHeadersFromMap(Map<?, ?> map, String headerPrefix, HttpServletResponse response) {
    if (map == null) {
      return;
    }
    map.entrySet().stream()
      .filter(entry -> entry.getKey() != null)
      .filter(entry -> entry.getKey().toString().startsWith(headerPrefix))
      .forEach(entry -> response.setHeader(
        entry.getKey().toString().replace(headerPrefix, ""),
        entry.getValue() != null ? entry.getValue().toString() : ""));
  }
}
