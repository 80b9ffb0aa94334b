/*
 * Answers every failed login with HTTP 401 and a localized message chosen by the type of the
 * exception. For bad credentials, it looks up the user named by the "username" request parameter
 * and records a failed attempt through ApiManager. It then checks whether the account is now
 * locked and picks the locked or the invalid-credentials message. Errors in that bookkeeping are
 * logged and end in the invalid-credentials message. Exception types it does not recognise get a
 * generic message and are logged.
 */
package briletix.framework.security;

import briletix.framework.api.ApiManager;
import briletix.framework.api.User;
import briletix.framework.i18n.Messages;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.apachecommons.CommonsLog;

import org.springframework.core.log.LogMessage;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.stereotype.Component;

@CommonsLog
@Component
public class ApiAuthenticationFailureHandler implements AuthenticationFailureHandler {
    /**
     * Keys passed to Messages.getString, not the message text itself; the text comes from the
     * message bundle.
     */
    private static final String USER_LOCKED = "UserLocked";
    private static final String USER_LOCKED_10_MIN = "UserLocked10Min";
    private static final String USER_OR_PASSWORD_INVALID = "UserOrPassordInvalids";
    private static final String AUTH_ERROR = "AuthError";

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {
            if (exception instanceof BadCredentialsException) {
                // Stays false when the lookup fails or finds no user, so those cases get the
                // invalid-credentials message.
                boolean userLocked = false;

                try {
                    String username = request.getParameter("username");
                    ApiManager apiManager = ApiManager.byUser(username);
                    User apiManagerUser = apiManager.getUser();

                    if (apiManagerUser != null) {
                        // The attempt is recorded before the lock check, so the attempt that
                        // reaches the limit already gets the locked message.
                        ApiManager.attemptFailed(apiManagerUser);
                        userLocked = ApiManager.isUserLocked(apiManagerUser);
                    }

                } catch (Exception e) {
                    // Swallowed so that the client still receives a 401 below.
                    log.error(LogMessage.format("Error updating the user failed attempts after authentication failure: %s", e.getMessage()), e);
                }

                if (userLocked) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, Messages.getString(USER_LOCKED_10_MIN));
                } else {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, Messages.getString(USER_OR_PASSWORD_INVALID));
                }

            } else if (exception instanceof UsernameNotFoundException) {
                // Same message as a wrong password, so the reply does not tell an unknown user
                // apart from a bad password.
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, Messages.getString(USER_OR_PASSWORD_INVALID));
            } else if (exception instanceof LockedException) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, Messages.getString(USER_LOCKED));
            } else {
                    // Only this branch logs the exception, because its type was not expected here.
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, Messages.getString(AUTH_ERROR));
                    log.error("Error trying to authenticate an user", exception);
            }
    }

}
