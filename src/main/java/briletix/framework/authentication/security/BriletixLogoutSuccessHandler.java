/*
 * Runs after a successful logout. It fires the optional onLogout event with the user's name, then
 * revokes the caller's auth token, then expires the AuthToken cookie. Clients that don't ask for
 * JSON are then redirected to /index.html. The token is looked up in the X-AUTH-TOKEN header first
 * and in the cookie second.
 */
package briletix.framework.authentication.security;

import cronapi.Var;

import briletix.framework.api.EventsManager;
import briletix.framework.authentication.token.TokenUtils;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.stereotype.Service;

@Service
public class BriletixLogoutSuccessHandler implements LogoutSuccessHandler {

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
            throws IOException, ServletException {
        // The event runs only when one is registered and there is a named user; a missing
        // authentication or a null name skips it.
        if (EventsManager.hasEvent("onLogout") && authentication != null && authentication.getName() != null) {
            EventsManager.executeEventOnTransaction("onLogout", Var.valueOf("username", authentication.getName()));
        }

        String authToken = request.getHeader("X-AUTH-TOKEN");
        if(authToken == null || authToken.isBlank()) {
            authToken = TokenUtils.getTokenFromCookie(request.getCookies());
        }
        // Only a token that is not expired is revoked; an expired one is left as is.
        if(!TokenUtils.isTokenExpired(authToken)) {
            TokenUtils.revokeToken(authToken);
        }
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies())
            {
                if("AuthToken".equals(cookie.getName())) {
                    // A max age of 0 makes the browser delete the cookie when it receives it back
                    // in the response.
                    cookie.setMaxAge(0);
                    response.addCookie(cookie);
                }
            }
        }

        // A client whose Accept header mentions json, for example application/json, gets an empty
        // 200. A missing header or one without json, as from a browser, leads to the redirect.
        if (request.getHeader("Accept") == null
                || !request.getHeader("Accept").contains("json")) {
            response.setStatus(HttpServletResponse.SC_OK);
            response.sendRedirect("/index.html");
        }
    }
}
