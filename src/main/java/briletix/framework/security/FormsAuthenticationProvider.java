package briletix.framework.security;

import cronapi.Var;

import briletix.framework.api.EventsManager;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Form login provider. If an onAuthenticate event exists, its result replaces the password check.
 */
public class FormsAuthenticationProvider extends DaoAuthenticationProvider {

  private final ApiUserDetailsManager userDetailsManager;

  public FormsAuthenticationProvider(ApiUserDetailsManager userDetailsManager) {
    this.userDetailsManager = userDetailsManager;
    setUserDetailsService(userDetailsManager);
    // Stored passwords are compared as BCrypt hashes.
    setPasswordEncoder(new BCryptPasswordEncoder());
  }

  @Override
  public Authentication authenticate(Authentication authentication) throws AuthenticationException {
    String providedPassword = (String) authentication.getCredentials();
    // Garante que o password informado é repassado para criptografar e validar com a fonte de dados
    userDetailsManager.setCurrentPassword(providedPassword);

    try {
      // This path skips super.authenticate, so the encoder comparison does not run. The user must
      // still exist and pass the account status checks, and the event replaces the password check.
      if (EventsManager.hasEvent("onAuthenticate")) {
        String username = determineUsername(authentication); //Caso o usuário seja null o spring
                                                             //joga um null pointer, mas temos caso de uso para não autenticar
                                                             //usuários nulos, logo : "NONE_PROVIDED"
        UserDetails user = retrieveUser(username, (UsernamePasswordAuthenticationToken) authentication);
        if (user == null) {
          throw new BadCredentialsException("Bad credentials");
        }
        getPreAuthenticationChecks().check(user);
        Var userResult = EventsManager.executeEventOnTransaction("onAuthenticate", Var.valueOf("username", username), Var.valueOf("password", providedPassword));
        // A null or empty result, or boolean false, rejects the login. Any other non-empty value,
        // including a non-boolean one, accepts it.
        if (userResult == null || userResult.isEmptyOrNull()) {
          throw new BadCredentialsException("Bad credentials");
        }
        if (userResult.getType() == Var.Type.BOOLEAN && !userResult.getObjectAsBoolean()) {
          throw new BadCredentialsException("Bad credentials");
        }
        getPostAuthenticationChecks().check(user);
        return createSuccessAuthentication(username, authentication, user);
      }
      return super.authenticate(authentication);
    } finally {
      // Cleared in finally, so the supplied password is dropped whether authentication succeeds or
      // throws.
      userDetailsManager.setCurrentPassword(null);
    }
  }

  private String determineUsername(Authentication authentication){
    return authentication.getPrincipal() == null ? "NONE_PROVIDED" : authentication.getName();
  }


}
