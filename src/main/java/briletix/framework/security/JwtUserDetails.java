/*
 * A Spring Security User rebuilt from a token, made either with every account flag given or from
 * just a name and authorities.
 */
package briletix.framework.security;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * The principal rebuilt from a token.
 */
public class JwtUserDetails extends User {

  public JwtUserDetails(String username, String password, boolean enabled, boolean accountNonExpired,
                        boolean credentialsNonExpired, boolean accountNonLocked, Collection<? extends GrantedAuthority> authorities) {
    super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
  }

  /**
   * Leaves the password empty; this User constructor sets all four account flags to true.
   */
  public JwtUserDetails(String username, Collection<? extends GrantedAuthority> authorities) {
    super(username, "", authorities);
  }
}
