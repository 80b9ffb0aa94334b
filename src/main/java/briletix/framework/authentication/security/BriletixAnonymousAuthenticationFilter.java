/*
 * Supplies the anonymous authentication placed on requests that reach this filter without one,
 * choosing its authorities from a configuration switch. With the switch on, the authorities come
 * from ApiManager's public list. With it off, every anonymous request gets the single "Public"
 * authority.
 */
package briletix.framework.authentication.security;

import briletix.framework.api.ApiManager;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;

public class BriletixAnonymousAuthenticationFilter extends AnonymousAuthenticationFilter {
    /**
     * Builds the web details, such as remote address and session id, that are attached to each
     * anonymous token.
     */
    private AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource = new WebAuthenticationDetailsSource();
    private String key;
    private Object principal;

    /**
     * Defaults to true when the property is absent; if the instance is not populated by Spring,
     * the field keeps Java's default of false.
     */
    @Value("${briletix.security.authentication:true}")
    private boolean authentication;

    /**
     * The authorities passed in reach only the superclass, because createAuthentication builds its
     * own list; key and principal are kept here for the tokens it creates.
     */
    public BriletixAnonymousAuthenticationFilter(String key, Object principal, List<GrantedAuthority> authorities) {
        super(key, principal, authorities);
        this.key = key;
        this.principal = principal;
    }

    protected Authentication createAuthentication(HttpServletRequest request) {
        List<? extends GrantedAuthority> authorities = this.authentication ? ApiManager.getPublicAuthorities() :  List.of(new SimpleGrantedAuthority("Public"));
        AnonymousAuthenticationToken auth = new AnonymousAuthenticationToken(this.key, this.principal, authorities);
        auth.setDetails(this.authenticationDetailsSource.buildDetails(request));
        return auth;
    }
}
