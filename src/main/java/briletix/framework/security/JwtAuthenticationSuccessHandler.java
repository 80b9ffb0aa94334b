/*
 * Answers a successful login with a JSON body holding a bearer token instead of a page. The API
 * success handler runs first. The user is then reloaded by the authenticated name and serialized
 * into a "details" claim, and TokenUtils builds the token. The remaining lifetime is read back
 * from the token's own expiry and written with the token and its type as a 200 JSON response.
 */
package briletix.framework.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import briletix.framework.authentication.token.TokenUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

/**
 * Active only when briletix.security.token.enabled is "true"; on successful login it answers with a
 * JSON access token instead of a redirect.
 */
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(prefix = "briletix.security.token", name = "enabled", havingValue = "true")
public class JwtAuthenticationSuccessHandler implements AuthenticationSuccessHandler {

  private final ApiAuthenticationSuccessHandler apiAuthenticationSuccessHandler;
  private final UserDetailsService userDetailsService;
  private final ObjectMapper objectMapper = new ObjectMapper();

  @Override
  public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws ServletException, IOException {
    // Runs before anything below, so its effects on the request or response happen before the
    // token body is written.
    apiAuthenticationSuccessHandler.onAuthenticationSuccess(request, response, authentication);

    // The user is fetched again by name rather than taken from the authentication, so the claim
    // holds what the UserDetailsService returns at login time.
    final UserDetails userDetails = this.userDetailsService.loadUserByUsername(authentication.getName());
    final LinkedHashMap<String, Object> claims = new LinkedHashMap<String, Object>();

    // Stored as a JSON string, not a nested object; JwtAuthenticationToken reads this same
    // "details" key and parses the string back with Gson.
    claims.put("details", objectMapper.writeValueAsString(userDetails));

    final String token = TokenUtils.generateToken(userDetails, authentication.getName(), "briletix", claims);
    final Date expirationDate = TokenUtils.getExpirationDateFromToken(token);
    // Whole seconds until expiry, truncated: an expiry 3,600,700 ms away gives 3600.
    long expiresIn = (expirationDate.getTime() - System.currentTimeMillis()) / 1000;

    // A HashMap, so the order of the three keys in the JSON output is not fixed.
    HashMap<Object, Object> responseMap = new HashMap<>();
    responseMap.put("access_token", token);
    responseMap.put("token_type", "Bearer");
    responseMap.put("expires_in", expiresIn);

    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType(MediaType.APPLICATION_JSON_VALUE);
    objectMapper.writeValue(response.getOutputStream(), responseMap);
  }

}
