/*
 * Data returned after a login. It is created once through the Lombok builder and read through
 * getters, and it has no behavior of its own.
 */
package briletix.framework.security;

import briletix.framework.api.User;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class AuthenticationResponse {
    private User user;
    private String token;
    private long expires;
    private String roles;
    private boolean root;
    private String picture;
    private long tokenExpiration;
}
