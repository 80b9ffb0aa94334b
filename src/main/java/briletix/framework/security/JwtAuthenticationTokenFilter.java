package briletix.framework.security;

import briletix.framework.authentication.token.TokenUtils;

import jakarta.annotation.Nonnull;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request whose X-AUTH-TOKEN header holds a valid, unexpired token; other requests
 * pass on as they are.
 */
public class JwtAuthenticationTokenFilter extends OncePerRequestFilter {

  @Override
  protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull FilterChain filterChain) throws ServletException, IOException {
    String token = request.getHeader(TokenUtils.AUTH_HEADER_NAME);
    // An unreadable token (bad signature, garbage, expired) counts as expired.
    if (StringUtils.isNotBlank(token) && !TokenUtils.isTokenExpired(token)) {
      authenticate(token);
    }
    filterChain.doFilter(request, response);
  }

  private void authenticate(String token) {
    JwtAuthenticationToken authentication;
    try {
      authentication = new JwtAuthenticationToken(token);
    } catch (IllegalArgumentException e) {
      // A token that names no user, such as a reset-password token, logs nobody in.
      return;
    }
    authentication.setAuthenticated(true);
    SecurityContext context = SecurityContextHolder.createEmptyContext();
    context.setAuthentication(authentication);
    SecurityContextHolder.setContext(context);
  }
}
