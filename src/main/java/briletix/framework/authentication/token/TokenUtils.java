/*
 * Issues, reads, refreshes and revokes HS512 JSON Web Tokens signed with the key from
 * AppConfig.token(). The builders gather the subject, audience, created, issuer, name and
 * authorities claims, then merge in extra claims from the current request and the request's
 * previous token. Every builder ends in the map-based generateToken, which adds the expiry and a
 * random id. Readers go through getClaimsFromToken, which yields null on any parse failure, so
 * most getters catch the resulting exception and return null or an empty list. Expiry checks also
 * consult ApiManager's invalidated-token cache, which revokeToken fills.
 */
package briletix.framework.authentication.token;

import cronapi.AppConfig;
import cronapi.RestClient;
import cronapi.Var;

import briletix.framework.api.ApiManager;
import briletix.framework.security.SecuritySupport;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import jakarta.servlet.http.Cookie;

import org.apache.commons.lang.StringUtils;
import org.springframework.mobile.device.Device;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;

public class TokenUtils {

  /**
   * Read once when the class loads and used both to sign and to parse, so a changed key makes
   * every earlier token fail parsing and read as having no claims.
   */
  private static final String SECRET = AppConfig.token();
  private static final String AUDIENCE_MOBILE = "mobile";
  private static final String AUDIENCE_TABLET = "tablet";
  public static final String AUTH_HEADER_NAME = "X-AUTH-TOKEN";
  public static final String AUTH_COOKIE_NAME = "AuthToken";

  public static List<String> getAuthoritiesFromToken(String token) {
    try {
      // A null claims object throws here, so an invalid or expired token gives an empty list
      // rather than an error.
      return (List) getClaimsFromToken(token).getOrDefault("authorities", new ArrayList<>());
    }
    catch (Exception e) {
      return new ArrayList<>();
    }
  }

  public static String getUsernameFromToken(String token) {
    try {
      return getClaimsFromToken(token).getSubject();
    } catch (Exception e) {
      return null;
    }
  }

  public static String getProviderFromToken(String token) {
    try {
      return getClaimsFromToken(token).getIssuer();
    } catch (Exception e) {
      return null;
    }
  }

  private static Date getCreatedDateFromToken(String token) {
    try {
      // Reads through the expiration-tolerant parser, so refresh and cookie logic can still see
      // when an expired token was created.
      return new Date((Long)getClaimsIgnoringExpiration(token).get("created"));
    } catch (Exception e) {
      return null;
    }
  }

  public static Date getExpirationDateFromToken(String token) {
    try {
      return getClaimsFromToken(token).getExpiration();
    } catch (Exception e) {
      return null;
    }
  }

  private static String getAudienceFromToken(String token) {
    try {
      return (String) (getClaimsIgnoringExpiration(token).get("audience"));
    } catch (Exception e) {
      return null;
    }
  }

  public static Claims getClaimsFromToken(String token) {
    try {
      // Returns null for any failure, including a bad signature, a malformed string or an expired
      // token, so callers cannot tell these cases apart.
      return Jwts.parser().setSigningKey(SECRET).parseClaimsJws(token).getBody();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The claims of a validly signed token, also when it has expired.
   */
  private static Claims getClaimsIgnoringExpiration(String token) {
    try {
      return Jwts.parser().setSigningKey(SECRET).parseClaimsJws(token).getBody();
    } catch (ExpiredJwtException e) {
      return e.getClaims();
    } catch (Exception e) {
      return null;
    }
  }

  public static String getNameFromToken(String token) {
    try {
      return (String) (getClaimsFromToken(token).get("name"));
    } catch (Exception e) {
      return null;
    }
  }

  public static String getIssuerFromToken(String token) {
    try {
      return (String) (getClaimsFromToken(token).get("iss"));
    } catch (Exception e) {
      return null;
    }
  }

  public static List<String> getScopeFromToken(String token) {
    try {
      String scope = (String) (getClaimsFromToken(token).get("scope"));
      // The trimmed value is split on single spaces, so "read write" gives [read, write]. A
      // missing scope claim gives an empty list.
      return scope == null ? List.of() : Arrays.asList(scope.trim().split(" "));
    } catch (Exception e) {
      return List.of();
    }
  }

  public static Date generateCurrentDate() {
    return new Date(System.currentTimeMillis());
  }

  public static Date generateExpirationDate() {
    // The configured value is in seconds, and multiplying by 1000L keeps the product in long
    // arithmetic; 3600 gives an expiry one hour from now.
    return new Date(System.currentTimeMillis() + AppConfig.tokenExpiration() * 1000L);
  }

  public static boolean isTokenExpired(String token) {
    Claims claims = getClaimsFromToken(token);
    Date expiration = claims == null ? null : claims.getExpiration();
    // A token without claims or without an expiration counts as expired.
    boolean expired = expiration == null || expiration.before(generateCurrentDate());
    if (!expired) {
      // A token that is still in date is expired anyway if its id was revoked while the cache is
      // enabled.
      expired = ApiManager.isInvalidatedTokenCacheEnabled()
        && ApiManager.getInvalidatedTokens().contains(claims.getId());
    }
    return expired;
  }

  private static boolean isCreatedBeforeLastPasswordReset(Date created, Date lastPasswordReset) {
    // True only when a reset date exists and the creation date is missing or earlier, so tokens
    // issued before a password change cannot be refreshed.
    return (lastPasswordReset != null && (created == null || created.before(lastPasswordReset)));
  }

  private static String generateAudience(Device device) {
    // Normal is tested first, and a device matching none of the three checks gets "unknown".
    if (device.isNormal()) {
      return "web";
    } else if (device.isTablet()) {
      return AUDIENCE_TABLET;
    } else if (device.isMobile()) {
      return AUDIENCE_MOBILE;
    }

    return "unknown";
  }

  private static boolean ignoreTokenExpiration(String token) {
    String audience = getAudienceFromToken(token);
    // Tablet and mobile tokens may be refreshed after they expire, as long as their signature
    // still verifies.
    return AUDIENCE_TABLET.equals(audience) || AUDIENCE_MOBILE.equals(audience);
  }

  static String generateToken(UserDetails userDetails, Device device) {
    HashMap<String, Object> claims = new HashMap<>();
    claims.put("sub", userDetails.getUsername());
    claims.put("audience", generateAudience(device));
    claims.put("created", generateCurrentDate());
    claims.put("iss", "local"); //No Providers
    // These overloads add no name or authorities, and they use the default expiry and a new random
    // id.
    return generateToken(claims, null, null);
  }

  static String generateToken(UserDetails userDetails, Device device, String provider) {
    HashMap<String, Object> claims = new HashMap<>();
    claims.put("sub", userDetails.getUsername());
    claims.put("audience", generateAudience(device));
    claims.put("created", generateCurrentDate());
    claims.put("iss", provider); //Providers
    return generateToken(claims, null, null);
  }

  public static String generateToken(UserDetails userDetails, String name, Device device, String provider) {
    return generateToken(userDetails, name, generateAudience(device), provider, Map.of());
  }

  /**
   * A token for the authenticated user, as for the device the current request comes from.
   */
  public static String generateToken(Authentication authentication, String provider) {
    UserDetails userDetails = User.withUsername(authentication.getName()).password("")
      .authorities(authentication.getAuthorities()).build();
    return generateToken(userDetails, authentication.getName(), currentAudience(), provider, Map.of());
  }

  /**
   * As above for the user's details, with the given claims added.
   */
  public static String generateToken(UserDetails userDetails, String name, String provider, Map<String, Object> claims) {
    return generateToken(userDetails, name, currentAudience(), provider, claims);
  }

  private static String currentAudience() {
    // Only "mobile" or "web" come from here; "tablet" is produced only by generateAudience.
    return SecuritySupport.isMobileDevice(RestClient.getRestClient().getRequest()) ? AUDIENCE_MOBILE : "web";
  }

  private static String generateToken(UserDetails userDetails, String name, String audience, String provider, Map<String, Object> givenClaims) {
    // Extra claims are applied after the base claims, so a given key such as "name" overrides the
    // computed value.
    var extraClaims = new LinkedHashMap<String, Object>(givenClaims);

    Enumeration<String> names = RestClient.getRestClient().getRequest().getAttributeNames();
    if(names != null) {
      while (names.hasMoreElements()) {
        String attrName = names.nextElement();
        // A request attribute "BriletixToken:tenant" becomes a claim named "tenant".
        if (attrName != null && attrName.startsWith("BriletixToken:")) {
          extraClaims.put(attrName.replace("BriletixToken:", ""), Var.valueOf(RestClient.getRestClient().getRequest().getAttribute(attrName)).getObject());
        }
      }
    }

    Date expires = null;
    if (RestClient.getRestClient().getRequest().getAttribute("BriletixTokenExpiration") != null){
      // The attribute must hold a Calendar; when it is absent, the default expiry from
      // generateExpirationDate applies.
      expires = ((Calendar)RestClient.getRestClient().getRequest().getAttribute("BriletixTokenExpiration")).getTime();
    }

    HashMap<String, Object> claims = new HashMap<>();
    claims.put("sub", userDetails.getUsername());
    claims.put("audience", audience);
    claims.put("created", generateCurrentDate());
    claims.put("iss", provider); //Providers
    claims.put("name", name);

    List<String> authorities = userDetails.getAuthorities().stream()
      .map(authority -> authority.getAuthority())
      .collect(Collectors.toList());
    claims.put("authorities", authorities);

    claims.putAll(extraClaims);

    String oldToken = RestClient.getRestClient().getToken();

    if (StringUtils.isNotBlank(oldToken)) {
      Claims oldClaims = getClaimsFromToken(oldToken);
      // An expired or unreadable previous token has no claims to carry over.
      if (oldClaims != null) {
        // The old token's claims only fill keys that are still absent, so the fresh subject,
        // created date and authorities win, while the old jti and exp are later overwritten.
        oldClaims.forEach(claims::putIfAbsent);
      }
    }

    return generateToken(claims, expires, null);
  }

  public static String generateToken(Map<String, Object> claims, Date expires, String id) {
    if(expires == null) {
      expires = generateExpirationDate();
    }
    if (id == null) {
      id = UUID.randomUUID().toString();
    }

    // setExpiration and setId run after setClaims, so they replace any exp or jti carried in the
    // map.
    return Jwts.builder()
      .setClaims(claims)
      .setExpiration(expires)
      .setId(id)
      .signWith(SignatureAlgorithm.HS512, SECRET)
      .compact();
  }

  static boolean canTokenBeRefreshed(String token, Date lastPasswordReset) {
    Date created = getCreatedDateFromToken(token);
    // Example: a mobile token created after the last reset passes even when expired, while a web
    // token must also be unexpired and not revoked.
    return (!isCreatedBeforeLastPasswordReset(created, lastPasswordReset) &&
            (!isTokenExpired(token) || ignoreTokenExpiration(token)));
  }

  static String refreshToken(String token) {
    try {
      Claims claims = getClaimsIgnoringExpiration(token);
      // Keeps the same id, so a revocation of the old token also covers the refreshed one; the
      // expiry restarts from now.
      claims.put("created", generateCurrentDate());
      return generateToken(claims, null, claims.getId());
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Synchronized so concurrent revocations add to the cache one at a time; nothing is recorded
   * while the cache is disabled.
   */
  public static synchronized void revokeToken(String token) {
    if (ApiManager.isInvalidatedTokenCacheEnabled()) {
      Claims claims = getClaimsFromToken(token);
      // The expiration is stored with the id, so the cache has a natural end point for each entry.
      ApiManager.addInvalidatedToken(claims.getId(), claims.getExpiration());
    }
  }

  public static Cookie createCookieFromToken(String token, boolean isSecure) {
    Cookie cookie = new Cookie(AUTH_COOKIE_NAME, token);

    long expires = getExpirationDateFromToken(token).getTime() / 1000;
    long now = generateCurrentDate().getTime() / 1000;
    // The max age is the whole seconds left until expiry, for example 1800 for a token that
    // expires in half an hour.
    cookie.setMaxAge((int)(expires - now));
    cookie.setSecure(isSecure);
    // HttpOnly keeps the token out of page scripts.
    cookie.setHttpOnly(true);

    return cookie;
  }

  public static String getTokenFromCookie(Cookie[] cookies) {
    String token = null;

    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if (AUTH_COOKIE_NAME.equals(cookie.getName())) {
          String value = cookie.getValue();
          // Among several AuthToken cookies, the first unexpired one is taken and then replaced by
          // any later cookie with a newer created date, so the most recently issued valid token
          // wins.
          if (!isTokenExpired(value) && (token == null || token.isBlank()
            || getCreatedDateFromToken(value).after(getCreatedDateFromToken(token)))) {
            token = value;
          }
        }
      }
    }

    return token;
  }
}
