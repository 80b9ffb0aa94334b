/*
 * REST endpoints for the current session and for account self-service. "me" and "auth/refresh"
 * describe the authenticated user and its token, "authproviders" lists the login methods, and
 * "auth/signup" registers users. "auth/reset-password" and "auth/confirm-reset-password" make up a
 * two-step password reset. The first step issues a JWT whose scope claim allows only a password
 * update. The second step reads that token from the X-AUTH-TOKEN header or from the cookie, checks
 * its expiry, its scope and an optional encrypted OTP claim, and then either hands off to the
 * "onResetPassword" event or updates the password through ApiManager. JAX-RS exceptions thrown
 * here become DefaultResponse bodies carrying their own status.
 */
package briletix.framework.security;

import cronapi.AppConfig;
import cronapi.Var;
import cronapi.util.Operations;

import briletix.framework.api.ApiManager;
import briletix.framework.api.EventsManager;
import briletix.framework.api.User;
import briletix.framework.api.response.DefaultResponse;
import briletix.framework.authentication.token.TokenUtils;
import briletix.framework.core.BriletixConfiguration;
import briletix.framework.core.BriletixSettingsService;
import briletix.framework.i18n.Messages;
import briletix.framework.persistence.PasswordConstraintException;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.WebApplicationException;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import lombok.extern.apachecommons.CommonsLog;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@CommonsLog
@RestController
public class SecurityController {

  /**
   * Written into reset tokens by resetPassword and required by confirmResetPassword, so only
   * tokens issued for a reset can change a password there.
   */
  private static final String SCOPE_UPDATE_CURRENT_USER_PASSWORD = "update:current_user:password";

  @Autowired
  private AuthenticationProviders authenticationProviders;

  /**
   * A JAX-RS exception, such as the ForbiddenException of the password reset, answers with its own
   * status and message.
   */
  @ExceptionHandler(WebApplicationException.class)
  public ResponseEntity<DefaultResponse> webApplicationException(WebApplicationException exception) {
    int status = exception.getResponse().getStatus();
    return ResponseEntity.status(status).body(new DefaultResponse().parseResponse(status, exception.getMessage()));
  }

  /**
   * Answers with an empty string and does nothing else.
   */
  @RequestMapping(path = "token", method = RequestMethod.GET)
  public String token() {
    //NOOP
    return "";
  }

  @RequestMapping(path = "auth/refresh", method = RequestMethod.GET)
  public ResponseEntity<AuthenticationResponse> refresh(Authentication authentication, final HttpServletRequest request)
    throws AuthenticationException {
    // Returns the same description as "me" and issues no new token.
    return me(authentication, request);
  }

  @RequestMapping(
    path = "authproviders",
    method = RequestMethod.GET,
    produces = MediaType.APPLICATION_JSON_VALUE
  )
  public ResponseEntity<List<AuthenticationMethod>> authProviders() {
    return ResponseEntity.ok(authenticationProviders.getMethods());
  }

  @RequestMapping(path = "me", method = RequestMethod.GET)
  public ResponseEntity<AuthenticationResponse> me(Authentication authentication, final HttpServletRequest request)
    throws AuthenticationException {
    try {
      String authToken = request.getHeader("X-AUTH-TOKEN");

      // The header token is used only when it is non-blank and TokenUtils can read claims from it.
      // Otherwise the token from the cookie replaces it.
      if (StringUtils.isBlank(authToken) || TokenUtils.getClaimsFromToken(authToken) == null) {
        authToken = TokenUtils.getTokenFromCookie(request.getCookies());
      }

      // Stays 0 when neither the header nor the cookie yields a token.
      long expires = 0L;
      if (StringUtils.isNotBlank(authToken)) {
        expires = TokenUtils.getExpirationDateFromToken(authToken).getTime();
      }

      long tokenExpiration = AppConfig.tokenExpiration();
      // The token expiration value becomes the session idle timeout, which the servlet API reads
      // in seconds. getSession() creates a session if there is none.
      request.getSession().setMaxInactiveInterval((int) tokenExpiration);

      ApiManager apiManager = ApiManager.byUser(authentication.getName());
      Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
      User user = apiManager.getUser();

      // Only the User returned by resetPassword goes into the response, never the object loaded
      // from ApiManager.
      User userWithoutPass = user.resetPassword();

      StringJoiner roles = new StringJoiner(",");

      boolean root = false;

      // Authorities are joined with commas, and root becomes true when any authority equals
      // "Administrators", ignoring case. For example, "Public" and "administrators" give roles
      // "Public,administrators" and root true.
      for (GrantedAuthority role : authorities) {
        roles.add(role.getAuthority());
        if (role.getAuthority().equalsIgnoreCase("Administrators")) {
          root = true;
        }
      }

      AuthenticationResponse responseBody = AuthenticationResponse.builder()
        .user(userWithoutPass)
        .token(authToken)
        .expires(expires)
        .roles(roles.toString())
        .tokenExpiration(tokenExpiration)
        .root(root).build();
      return ResponseEntity.ok(responseBody);
    } catch (Exception e) {
      throw new AuthenticationServiceException(Messages.getString("AuthError", e.getMessage()));
    }
  }

  @PostMapping("auth/signup")
  public ResponseEntity<DefaultResponse> signUp(@RequestBody Var fields) {

    DefaultResponse defaultResponse = new DefaultResponse();

    Boolean avaliableSignup = AppConfig.getIfRegistrationAvailable();
    // When registration is disabled, the request is refused with 403 before any user lookup.
    if (!avaliableSignup) {
      return new ResponseEntity<>(defaultResponse.parseResponse(HttpStatus.FORBIDDEN.value(), Messages.getString("UserRegisterNotAvaliable")), HttpStatus.FORBIDDEN);
    }

    Map mapUser = fields.getObjectAsMap();
    // When no name is given, the username is used as the name. The normalized fields copy the
    // username and the email.
    if (mapUser.get("name") == null) {
      mapUser.put("name", mapUser.get("username"));
    }
    mapUser.put("normalizedUserName", mapUser.get("username"));
    mapUser.put("normalizedEmail", mapUser.get("email"));

    try {
      // A missing "username" field makes toString() throw, and that lands in the catch block as a
      // 403.
      User existingUser = ApiManager.byUser(mapUser.get("username").toString()).getUser();
      if (existingUser != null) {
        return new ResponseEntity<DefaultResponse>(defaultResponse.parseResponse(HttpStatus.BAD_REQUEST.value(), Messages.getString("UserAlreadyExists")), HttpStatus.BAD_REQUEST);
      } else {
        ApiManager.createUser(fields);
      }
    } catch (Exception err) {
      // Password rule violations are rethrown unchanged so their own handling applies. Every other
      // error becomes 403 with the AuthError message.
      PasswordConstraintException passwordConstraintException = PasswordConstraintException.unwrap(err);
      if(passwordConstraintException != null) {
        throw passwordConstraintException;
      }
      return new ResponseEntity<>(defaultResponse.parseResponse(HttpStatus.FORBIDDEN.value(), Messages.getString("AuthError", err.getMessage())), HttpStatus.FORBIDDEN);
    }

    return new ResponseEntity<>(defaultResponse.parseResponse(HttpStatus.CREATED.value(), Messages.getString("UserRegisteredSuccessfully")), HttpStatus.CREATED);
  }

  @PostMapping("auth/reset-password")
  public ResponseEntity<String> resetPassword(@RequestParam("email") String email) {
    // The response is 200 "{}" in every case, even for an unknown user or a failed email. Errors
    // are only logged.
    try {
      User user = ApiManager.byUser(email).getUser();
      Map<String, Object> claims = new HashMap<>();
      claims.put(Claims.SUBJECT, user.getUsername());
      claims.put("scope", SCOPE_UPDATE_CURRENT_USER_PASSWORD);

      // Used both as the token's expiry and as the limit that confirmResetPassword checks.
      Date expirationDate = TokenUtils.generateExpirationDate();

      // The token's subject is the username and its scope only permits a password update; it
      // expires at expirationDate.
      String token = TokenUtils.generateToken(claims, expirationDate, null);
      // The Blockly function "UserManager:sendResetPasswordEmail" receives the user's email, the
      // name and the token, and is responsible for delivering them.
      Operations.callBlockly(
        Var.valueOf("UserManager:sendResetPasswordEmail"),
        Var.valueOf(user.getEmail()),
        Var.valueOf(user.getName()),
        Var.valueOf(token)
      );
    } catch (Exception e) {
      log.error(Messages.getString("AuthError", e.getMessage()), e);
    }
    return new ResponseEntity<>("{}", HttpStatus.OK);
  }

  @PostMapping("auth/confirm-reset-password")
  public void confirmResetPassword(@RequestParam("password") String password, @RequestParam(value = "otp", required = false) String otp,
                                   @RequestHeader("X-AUTH-TOKEN") String authToken, final HttpServletRequest request) {
    // The header parameter is required by the mapping, so this branch covers a header that is
    // present but blank.
    if (authToken == null || authToken.isBlank()) {
      // Tenta pegar o token do cookie
      authToken = TokenUtils.getTokenFromCookie(request.getCookies());
    }

    // ForbiddenException is a WebApplicationException, so the handler at the top of this class
    // answers with 403 and the message.
    if (TokenUtils.isTokenExpired(authToken)) {
      throw new ForbiddenException(Messages.getString("ResetPasswordTokenExpired"));
    }

    String username = TokenUtils.getUsernameFromToken(authToken);
    List<String> scopes = TokenUtils.getScopeFromToken(authToken);
    Claims claims = TokenUtils.getClaimsFromToken(authToken);

    // Without a username or the reset scope, the method falls through to the final 403.
    if (username != null && scopes.contains(SCOPE_UPDATE_CURRENT_USER_PASSWORD)) {
      BriletixSettingsService settingsService = (BriletixSettingsService) BriletixConfiguration.getBean(BriletixSettingsService.class);

      // The OTP check applies only to tokens that carry an "otp" claim. The claim is decrypted
      // with the key and salt from the settings service and must equal the otp parameter exactly.
      // A missing parameter is refused.
      Object otpClaim = claims != null ? claims.get("otp") : null;
      if (otpClaim != null) {
        if (otp == null) {
          throw new ForbiddenException(Messages.getString("InvalidOTP"));
        }
        String encryptedOneTimePassword = String.valueOf(otpClaim);
        String decryptedOneTimePassword = Encryptors.text(settingsService.getEncryptionKey(), settingsService.getEncryptionSalt()).decrypt(encryptedOneTimePassword);

        if (!decryptedOneTimePassword.equals(otp)) {
          throw new ForbiddenException(Messages.getString("InvalidOTP"));
        }
      }

      // A registered "onResetPassword" event replaces the built-in update. It receives the
      // username and the new password in one transaction, and ApiManager is not called.
      if (EventsManager.hasEvent("onResetPassword")) {
        EventsManager.executeEventOnTransaction("onResetPassword", Var.valueOf(username), Var.valueOf(password));
        return;
      } 

      ApiManager manager = ApiManager.byUser(username);
      try {
        manager.updatePassword(password);
        return;
      } catch (Exception e) {
        // Same split as in signUp: password rule violations pass through, and other errors become
        // AuthenticationServiceException.
        PasswordConstraintException passwordConstraintException = PasswordConstraintException.unwrap(e);
        if (passwordConstraintException != null) {
          throw passwordConstraintException;
        }
        throw new AuthenticationServiceException(Messages.getString("AuthError", e.getMessage()));
      }
    }
      
    // Reached only when the token lacks a username or the reset scope.
    throw new ForbiddenException(Messages.getString("UserOrPassordInvalids"));
  }
}
