/*
 * Rebuilds the principal of a JwtAuthenticationToken from a generated token. A JSON "details"
 * claim supplies the username and account flags, and the "name" claim covers tokens without usable
 * details.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;

import briletix.framework.authentication.token.TokenUtils;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.GrantedAuthority;

/**
 * The principal is rebuilt from the token's details claim, or from its name alone.
 */
class JwtAuthenticationTokenTest {

  /**
   * Signs the claims through TokenUtils with null for both other arguments, then casts the token's
   * principal to JwtUserDetails.
   */
  private JwtUserDetails principalOf(Map<String, Object> claims) {
    return (JwtUserDetails) new JwtAuthenticationToken(TokenUtils.generateToken(claims, null, null)).getPrincipal();
  }

  @Test
  void detailsClaimGivesTheAccountFlags() {
    // The "details" claim is a JSON string, not a nested map, and only accountNonLocked is false,
    // so that flag shows the details were read.
    JwtUserDetails principal = principalOf(Map.of("name", "Mia Name", "authorities", List.of("Users"),
        "details", "{\"username\":\"mia\",\"enabled\":true,\"accountNonExpired\":true,"
            + "\"credentialsNonExpired\":true,\"accountNonLocked\":false}"));

    assertThat(principal.getUsername()).isEqualTo("mia");
    assertThat(principal.isAccountNonLocked()).isFalse();
    assertThat(principal.getAuthorities()).extracting(GrantedAuthority::getAuthority).containsExactly("Users");
  }

  @Test
  void missingOrBrokenDetailsFallBackToTheName() {
    // There are three fallbacks: no details claim, details holding only a username, and details
    // that are not JSON. The last still gives a principal whose account is not locked.
    assertThat(principalOf(Map.of("name", "mia")).getUsername()).isEqualTo("mia");
    assertThat(principalOf(Map.of("name", "mia", "details", "{\"username\":\"mia\"}")).getUsername()).isEqualTo("mia");
    assertThat(principalOf(Map.of("name", "mia", "details", "not json")).isAccountNonLocked()).isTrue();
  }
}
