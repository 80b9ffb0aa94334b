/*
 * Rebuilds an authentication from a bearer token string. The constructor takes granted authorities
 * from the token and keeps the raw token as credentials. It turns the "details" claim, written as
 * JSON by the success handler, back into a JwtUserDetails. If that claim is absent or unreadable,
 * a user carrying only the token's name is built instead.
 */
package briletix.framework.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import briletix.framework.authentication.token.TokenUtils;

import io.jsonwebtoken.Claims;

import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class JwtAuthenticationToken extends AbstractAuthenticationToken {

    private String credentials;
    private JwtUserDetails principal;
    private final ObjectMapper objectMapper = new ObjectMapper();
    public static final String JWT_USER_DETAIL_KEY = "details";

    public JwtAuthenticationToken(String token) {
        // Collected into a set, so repeated authority names in the token collapse to one.
        super(TokenUtils.getAuthoritiesFromToken(token).stream().map(SimpleGrantedAuthority::new).collect(Collectors.toSet()));
        credentials = token;
        // Runs after super, so getAuthorities() inside normalizeUser already returns the token's
        // authorities.
        principal = normalizeUser(token);
    }

    private JwtUserDetails normalizeUser(String token) {
        final Claims claims = TokenUtils.getClaimsFromToken(token);
        if (claims != null && claims.containsKey(JWT_USER_DETAIL_KEY)) {
            try {
                // A missing key makes the toString calls below throw, which lands in the catch and
                // falls through to the name-only user.
                Map map = new Gson().fromJson(claims.get(JWT_USER_DETAIL_KEY).toString(), Map.class);
                return new JwtUserDetails(
                        map.get("username").toString(),
                        "",
                        map.get("enabled").toString().equals("true"),
                        map.get("accountNonExpired").toString().equals("true"),
                        map.get("credentialsNonExpired").toString().equals("true"),
                        map.get("accountNonLocked").toString().equals("true"),
                        getAuthorities());
            } catch (Exception e) {
                // malformed details: fall back to a user built from the token name only
            }
        }
        return new JwtUserDetails(TokenUtils.getNameFromToken(token), getAuthorities());
    }

    @Override
    public Object getCredentials() {
        return credentials;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
