/*
 * Static helpers for the security setup: two request matchers, one for script requests and one for
 * requests carrying the token header named by TokenUtils, plus a lookup of the provider behind an
 * authentication, a single sign-on test and a User-Agent check for mobile devices. They keep no
 * state apart from the immutable matchers and the compiled pattern.
 */
package briletix.framework.security;

import briletix.framework.authentication.token.TokenUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.regex.Pattern;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.security.web.util.matcher.RequestHeaderRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class SecuritySupport {

  /**
   * Script requests, sent with X-Requested-With: XMLHttpRequest.
   */
  public static final RequestMatcher X_REQUESTED_WITH = new RequestHeaderRequestMatcher("X-Requested-With", "XMLHttpRequest");

  /**
   * Requests that carry a token in the X-AUTH-TOKEN header.
   */
  public static final RequestMatcher X_AUTH_TOKEN = new RequestHeaderRequestMatcher(TokenUtils.AUTH_HEADER_NAME);

  /**
   * Case-insensitive; matches() must cover the whole header, hence the outer .*, and the \b
   * boundaries keep a word such as automobile from matching on mobile, while an agent containing
   * (iPhone; ...) matches.
   */
  private static final Pattern MOBILE_AGENT = Pattern.compile("(?i).*\\b(android|iphone|ipad|ipod|mobile)\\b.*");

  /**
   * The OAuth2 or SAML registration, the provider of the user details, or "local".
   */
  public static String getProvider(Authentication authentication) {
    // Order matters: OAuth2 first, then a SAML principal, then a BriletixUserDetails that names
    // its provider; one with a null provider falls through to local.
    if (authentication instanceof OAuth2AuthenticationToken oauthAuthentication) {
      return oauthAuthentication.getAuthorizedClientRegistrationId();
    }
    if (authentication.getPrincipal() instanceof Saml2AuthenticatedPrincipal samlPrincipal) {
      return samlPrincipal.getRelyingPartyRegistrationId();
    }
    if (authentication.getPrincipal() instanceof BriletixUserDetails userDetails && userDetails.getProvider() != null) {
      return userDetails.getProvider();
    }
    return "local";
  }

  public static boolean isSso(Authentication authentication) {
    return authentication instanceof OAuth2AuthenticationToken || authentication instanceof Saml2Authentication;
  }

  public static boolean isMobileDevice(HttpServletRequest request) {
    String agent = request.getHeader("User-Agent");
    return agent != null && MOBILE_AGENT.matcher(agent).matches();
  }
}
