/*
 * Runs after a successful login. The parent class redirects ordinary browser logins; then the
 * application user is resolved through ApiManager by name and provider, using BriletixUserDetails
 * from the authentication when there are any. A mobile SSO login is then redirected to /token with
 * a newly generated token, and the user's lock is cleared. Every failure in these steps, including
 * the wrapped AuthenticationServiceException, is only logged, so a login that succeeded is never
 * turned into an error response here.
 */
package briletix.framework.security;

import cronapi.AppConfig;

import briletix.framework.api.ApiManager;
import briletix.framework.api.User;
import briletix.framework.authentication.token.TokenUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.NoArgsConstructor;
import lombok.extern.apachecommons.CommonsLog;

import org.springframework.core.log.LogMessage;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

@CommonsLog
@Component
@NoArgsConstructor
public class ApiAuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws ServletException, IOException {
        // Requests matched by SecuritySupport.X_REQUESTED_WITH, token logins, which are answered with
        // the token, and mobile SSO logins, sent to /token below, get no redirect from the parent
        // class. The steps below still run for them.
        if(!SecuritySupport.X_REQUESTED_WITH.matches(request) && !JwtConfiguration.AUTH_MATCHER.matches(request)
            && !(SecuritySupport.isMobileDevice(request) && SecuritySupport.isSso(authentication))) {
            super.onAuthenticationSuccess(request, response, authentication);
        }

        User user;
        try {
            String userName = authentication.getName();
            // No password is passed; the authentication has already succeeded, and the provider
            // comes from the authentication itself.
            ApiManager apiManager = ApiManager.byUserAndPassword(userName, null, SecuritySupport.getProvider(authentication), AppConfig.autoSignUp(), null);
            try {
                BriletixUserDetails userDetails = null;
                // If both the details and the principal are BriletixUserDetails, the details are
                // used.
                if (authentication.getDetails() instanceof BriletixUserDetails) {
                    userDetails = (BriletixUserDetails) authentication.getDetails();
                } else if (userDetails == null && authentication.getPrincipal() instanceof BriletixUserDetails) {
                    userDetails = (BriletixUserDetails) authentication.getPrincipal();
                }

                // Details-based lookup when details were found; otherwise the plain lookup by the
                // name given to byUserAndPassword.
                if (userDetails != null) {
                    user = apiManager.getUser(userDetails);
                } else {
                    user = apiManager.getUser();
                }
            } catch (Exception e) {
                // Caught by the outer catch below, so a failed lookup skips both the /token
                // redirect and the unlock and is only logged.
                throw new AuthenticationServiceException(e.getMessage(), e);
            }

            // Same test that skipped the parent class's redirect above, so a request gets at most
            // one redirect.
            if (SecuritySupport.isMobileDevice(request) && SecuritySupport.isSso(authentication)) {
                String token = TokenUtils.generateToken(authentication, SecuritySupport.getProvider(authentication));
                // The token travels as the _ctk query parameter of the /token URL.
                response.sendRedirect(request.getContextPath() + "/token?_ctk=" + token);
            }

            // Reached after each successful lookup, including for a mobile SSO login that was just
            // redirected.
            ApiManager.unlockUser(user);
        } catch (Exception e) {
            // Logged only; the response may already be redirected, so nothing is written here.
            log.error(LogMessage.format("Error unlocking user after authentication success: %s", e.getMessage()), e);
        }

    }
}
