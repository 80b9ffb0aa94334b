/*
 * Configures Spring Security for a stateless, token-authenticated web app. User details are
 * checked with BCrypt behind the authentication manager, and a token filter runs ahead of the
 * username/password filter on each request. URL rules come from an optional Permission bean;
 * without one, anonymous callers get a set of public authorities and the injected voters decide
 * each request. Logout revokes a still-valid unscoped token, writes an audit row, fires an
 * onLogout event, expires the AuthToken cookie and redirects non-JSON clients. Security headers
 * and frame options are then set from application config.
 */
package briletix.framework.authentication.token;

import cronapi.AppConfig;
import cronapi.RestClient;
import cronapi.TokenUtils;
import cronapi.Var;
import cronapi.database.DatabaseQueryManager;
import cronapi.database.HistoryListener;

import briletix.framework.api.ApiManager;
import briletix.framework.api.EventsManager;
import briletix.framework.authentication.AuthenticationUtil;
import briletix.framework.authentication.security.BriletixAnonymousAuthenticationFilter;
import briletix.framework.authentication.security.Permission;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.rap.json.JsonArray;
import org.eclipse.rap.json.JsonObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.vote.UnanimousBased;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class WebSecurityConfiguration extends WebSecurityConfigurerAdapter {
    /**
     * Optional bean; when it is absent, configure(HttpSecurity) falls back to anonymous public
     * authorities plus voter-based access decisions.
     */
    @Autowired(required = false)
    private Permission permission;

    @Autowired
    private EntryPointUnauthorizedHandler unauthorizedHandler;

    @Autowired
    private UserDetailsService userDetailsService;

    @Autowired
    private List<AccessDecisionVoter<? extends Object>> decisionVoters;

    /**
     * Defaults to true. It is passed to the token filter, and when false anonymous users get only
     * a single "Public" authority instead of those from ApiManager.
     */
    @Value("${briletix.security.authentication:true}")
    private boolean authentication;


    /**
     * Registers the same userDetailsService field and BCrypt encoder as
     * configure(AuthenticationManagerBuilder) does.
     */
    @Autowired
    public void configureAuthentication(AuthenticationManagerBuilder authenticationManagerBuilder) throws Exception {
        authenticationManagerBuilder.userDetailsService(userDetailsService).passwordEncoder(passwordEncoder());
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    /**
     * The filter uses the adapter's exposed authentication manager, and configure(HttpSecurity)
     * calls this method when it inserts the filter into the chain.
     */
    @Bean
    public AuthenticationTokenFilter authenticationTokenFilterBean() throws Exception {
        AuthenticationTokenFilter authenticationTokenFilter = new AuthenticationTokenFilter(authentication);
        authenticationTokenFilter.setAuthenticationManager(super.authenticationManagerBean());
        return authenticationTokenFilter;
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        auth.userDetailsService(this.userDetailsService).passwordEncoder(passwordEncoder());
    }

    private LogoutSuccessHandler logoutHandler() {
        // Reads the token from the X-AUTH-TOKEN header and falls back to the AuthToken cookie when
        // the header is missing or blank.
        return (request, response, authentication) -> {
            String authToken = request.getHeader("X-AUTH-TOKEN");

            if (authToken == null || authToken.isBlank()) {
                authToken = TokenUtils.getTokenFromCookie(request.getCookies());
            }

            String username = TokenUtils.getUsernameFromToken(authToken);

            // Revocation, auditing and the onLogout event happen only when the token yields a
            // username, no authentication is in the security context, the token scope is empty and
            // it has not expired. For example, an expired token skips all three, but its cookie is
            // still cleared below.
            if (username != null && SecurityContextHolder.getContext().getAuthentication() == null && TokenUtils.getScopeFromToken(authToken).isEmpty() && !TokenUtils.isTokenExpired(authToken)) {
                TokenUtils.revokeToken(authToken);
                doLogAuthOperation(username);
                if (EventsManager.hasEvent("onLogout")) {
                    EventsManager.executeEventOnTransaction("onLogout", Var.valueOf("username", username));
                }
            }

            // getCookies returns null when the request carries no cookies, so the loop is guarded.
            if (request.getCookies() != null) {
                for (Cookie cookie : request.getCookies()) {
                    if ("AuthToken".equals(cookie.getName())) {
                        // Re-sending the cookie with max age zero tells the browser to delete it.
                        cookie.setMaxAge(0);
                        response.addCookie(cookie);
                    }
                }
            }

            // Requests with no Accept header, or one without "json", are redirected to
            // /index.html; JSON clients get the bare response with no redirect.
            if (request.getHeader("Accept") == null || !request.getHeader("Accept").contains("json")) {
                response.setStatus(HttpServletResponse.SC_OK);
                response.sendRedirect("/index.html");
            }
        };
    }

    /**
     * Writes a logout audit entry through the audit log manager inside a transaction on that
     * manager's entity class. Nothing is written when there is no manager. Any exception is
     * printed and swallowed, so a logging failure never stops the logout.
     */
    private void doLogAuthOperation(String user) {
        try {
            DatabaseQueryManager logManager = HistoryListener.getAuditLogManager();

            if (logManager != null) {
                String className = logManager.getEntity();
                // The entity name is turned into a Class because TransactionManager begin and
                // commit take the class.
                Class<?> c = Class.forName(className);
                cronapi.database.TransactionManager.begin(c);

                JsonObject json = new JsonObject();
                JsonArray arrayParams = new JsonArray();
                json.add("parameters", arrayParams);
                Var auditLog = new Var(new java.util.LinkedHashMap<String, Object>());
                auditLog.set("type", "app.authorization.Logout");
                auditLog.set("command", "logout");
                auditLog.set("category", "Authorization");
                auditLog.set("date", new java.util.Date());
                auditLog.set("objectData", json.toString());
                // User, host and agent are set only when a current RestClient exists; otherwise
                // the audit row lacks them.
                if (RestClient.getRestClient() != null) {
                    auditLog.set("user", user);
                    auditLog.set("host", RestClient.getRestClient().getHost());
                    auditLog.set("agent", RestClient.getRestClient().getAgent());
                }
                auditLog.set("server", HistoryListener.CURRENT_IP);
                auditLog.set("affectedFields", null);
                auditLog.set("application", cronapi.AppConfig.guid());
                logManager.insert(auditLog);
                cronapi.database.TransactionManager.commit(c);
            }
        } catch(Exception e) {
            System.out.print("Error on logging: " + e.getMessage());
        }
    }

    @Override
    protected void configure(HttpSecurity httpSecurity) throws Exception {
        // CSRF protection is off and no HTTP session is created, since identity comes from the
        // token on each request.
        httpSecurity
                .csrf().disable()
                .headers()
                .cacheControl().disable().and()
                .exceptionHandling().authenticationEntryPoint(unauthorizedHandler).and()
                .logout().logoutSuccessHandler(logoutHandler()).and()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);

        if ( permission != null ) {
            AuthenticationUtil.loadStaticSecurity(httpSecurity);
            permission.loadSecurityPermission(httpSecurity);
        } else {
            // For example, with authentication=false every anonymous request carries just the
            // Public authority.
            List<GrantedAuthority> publicAuthorities = authentication ? ApiManager.getPublicAuthorities() : List.of(new SimpleGrantedAuthority("Public"));

            httpSecurity
                    .anonymous().authenticationFilter(new BriletixAnonymousAuthenticationFilter("anonymousAuthenticationFilterKey", "anonymousUser", publicAuthorities));


            // The denyAll rule takes effect only if a voter in the injected list evaluates it.
            // UnanimousBased refuses a request as soon as any voter denies it.
            httpSecurity.authorizeRequests()
                    .anyRequest()
                    .denyAll()
                    .accessDecisionManager(new UnanimousBased(decisionVoters));
        }

        // Sends the X-XSS-Protection header without mode=block, adds nosniff, and turns off HSTS.
        httpSecurity.headers()
                .cacheControl()
                .disable()
                .xssProtection()
                .block(false)
                .and()
                .contentTypeOptions()
                .and()
                .httpStrictTransportSecurity()
                .disable();

        // Any config value other than "SameOrigin" or "Deny" disables the X-Frame-Options header
        // entirely.
        if( AppConfig.xFrameOptions().equals("SameOrigin") ) {
            httpSecurity.headers().frameOptions().sameOrigin();
        }
        else if(AppConfig.xFrameOptions().equals("Deny") ) {
            httpSecurity.headers().frameOptions().deny();
        }
        else {
            httpSecurity.headers().frameOptions().disable();
        }

        // Placing the token filter before UsernamePasswordAuthenticationFilter means
        // token-authenticated requests already carry an authentication when the later filters and
        // access checks run.
        httpSecurity.addFilterBefore(authenticationTokenFilterBean(), UsernamePasswordAuthenticationFilter.class);
    }

}
