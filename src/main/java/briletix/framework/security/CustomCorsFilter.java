/*
 * Adds CORS headers to each request that carries an Origin header, echoing back the origin, the
 * requested method and the requested headers. An OPTIONS request with an Origin gets 200 here and
 * never reaches the rest of the chain; every other request continues.
 */
package briletix.framework.security;

import jakarta.annotation.Nonnull;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Allows every cross-origin request, with credentials, for the methods and headers it asks for. A
 * preflight is answered here; requests without an Origin header pass on untouched.
 */
public class CustomCorsFilter extends OncePerRequestFilter {

  @Override
  protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull FilterChain filterChain) throws ServletException, IOException {
    String origin = request.getHeader(HttpHeaders.ORIGIN);
    if (origin != null) {
      // The origin is echoed instead of "*" because browsers reject the wildcard when credentials
      // are allowed.
      response.setHeader(HttpHeaders.ACCESS_CONTROL_ALLOW_ORIGIN, origin);
      response.setHeader(HttpHeaders.ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");
      // Vary: Origin stops caches from serving one origin's headers to another; addHeader keeps
      // any Vary values already set.
      response.addHeader(HttpHeaders.VARY, HttpHeaders.ORIGIN);
      if (request.getHeader(HttpHeaders.ACCESS_CONTROL_REQUEST_METHOD) != null) {
        response.setHeader(HttpHeaders.ACCESS_CONTROL_ALLOW_METHODS, request.getHeader(HttpHeaders.ACCESS_CONTROL_REQUEST_METHOD));
      }
      if (request.getHeader(HttpHeaders.ACCESS_CONTROL_REQUEST_HEADERS) != null) {
        response.setHeader(HttpHeaders.ACCESS_CONTROL_ALLOW_HEADERS, request.getHeader(HttpHeaders.ACCESS_CONTROL_REQUEST_HEADERS));
      }
      // Every OPTIONS request with an Origin ends here, even one without
      // Access-Control-Request-Method, so no later filter or handler sees it.
      if (HttpMethod.OPTIONS.matches(request.getMethod())) {
        response.setStatus(HttpServletResponse.SC_OK);
        return;
      }
    }
    // Reached by requests without an Origin and by cross-origin requests other than OPTIONS.
    filterChain.doFilter(request, response);
  }
}
