/*
 * Handles POST /auth by reading a username and password, either from a JSON body or from request
 * parameters. It wraps them in an unauthenticated token together with request details and passes
 * that token to the configured AuthenticationManager. The superclass decides which requests reach
 * attemptAuthentication and handles the outcome.
 */
package briletix.framework.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.MediaType;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * Filtro de autenticação no POST /auth que aceita as credenciais em JSON ou em parâmetros da requisição.
 */
public class JwtAuthenticationFilter extends AbstractAuthenticationProcessingFilter {


  /**
   * Only POST requests to /auth start authentication. Other methods and paths go on down the
   * chain.
   */
  private static final AntPathRequestMatcher DEFAULT_REQUEST_MATCHER = new AntPathRequestMatcher("/auth", "POST");

  /**
   * With this constructor, an AuthenticationManager must be set before a request arrives, because
   * attemptAuthentication fetches it on every call.
   */
  public JwtAuthenticationFilter() {
    super(DEFAULT_REQUEST_MATCHER);
  }

  public JwtAuthenticationFilter(AuthenticationManager authenticationManager) {
    super(DEFAULT_REQUEST_MATCHER, authenticationManager);
  }

  public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
    throws AuthenticationException, IOException {
    String username;
    String password;
    // The content type must equal "application/json" exactly. A value such as
    // "application/json;charset=UTF-8" falls through to the parameter branch.
    if(MediaType.APPLICATION_JSON_VALUE.equals(request.getContentType())){
      ServletInputStream inputStream = request.getInputStream();
      ObjectMapper objectMapper = new ObjectMapper();
      JsonNode payload = objectMapper.readTree(inputStream);
      // path().asText() gives an empty string for a missing field. The parameter branch instead
      // gives null for a missing parameter.
      username = payload.path("username").asText();
      password = payload.path("password").asText();
    } else {
      username = request.getParameter("username");
      password = request.getParameter("password");
    }

    UsernamePasswordAuthenticationToken authRequest = UsernamePasswordAuthenticationToken.unauthenticated(username, password);
    // The details built from the request travel with the token, so providers and handlers can read
    // them later.
    authRequest.setDetails(this.authenticationDetailsSource.buildDetails(request));
    return this.getAuthenticationManager().authenticate(authRequest);
  }



}
