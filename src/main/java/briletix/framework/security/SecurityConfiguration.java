/*
 * Builds the application's only Spring Security filter chain. It sets up stateless sessions, form
 * login through ApiUserDetailsManager, a custom header filter and a custom CORS filter, and an
 * anonymous "Public" authority. The injected HttpSecurityCustomizer beans then adjust the
 * HttpSecurity before request authorization is fixed, and each request must pass the injected
 * AuthorizationManager beans combined with allOf. Unauthenticated requests that match
 * SecuritySupport.X_REQUESTED_WITH get 401, and other unauthenticated requests are sent to "/".
 * The "onSystemStarts" event also runs once the application is ready.
 */
package briletix.framework.security;

import briletix.framework.api.EventsManager;

import java.util.LinkedHashMap;

import lombok.AllArgsConstructor;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.authorization.AuthorizationManagers;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.DelegatingAuthenticationEntryPoint;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;
import org.springframework.security.web.header.HeaderWriterFilter;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.CorsFilter;

@Configuration
@ComponentScan
@EnableWebSecurity
@AllArgsConstructor
public class SecurityConfiguration {

  private final AuthorizationManager<RequestAuthorizationContext>[] authorizationManagers;
  /**
   * Applied in array order, after the base settings and before the authorization rule.
   */
  private final HttpSecurityCustomizer[] securityConfigurers;
  private final ApiUserDetailsManager userDetailsManager;

  @Bean
  public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
    http.authenticationProvider(new FormsAuthenticationProvider(userDetailsManager));
    http.userDetailsService(userDetailsManager);
    http.headers(headers -> {
      headers.cacheControl(HeadersConfigurer.CacheControlConfig::disable);
      headers.frameOptions(HeadersConfigurer.FrameOptionsConfig::disable);
      headers.httpStrictTransportSecurity(HeadersConfigurer.HstsConfig::disable);
    });

    // STATELESS only stops Spring Security from creating sessions to hold the security context.
    // Other code can still open a session through request.getSession().
    http.sessionManagement(sessionManagement -> sessionManagement.sessionCreationPolicy(
        SessionCreationPolicy.STATELESS)).cors(Customizer.withDefaults());

    http.addFilterAfter(customHeadersFilter(), HeaderWriterFilter.class);
    // Puts CustomCorsFilter in front of the CorsFilter that cors(withDefaults()) registers, so it
    // sees each request first.
    http.addFilterBefore(corsFilter(), CorsFilter.class);

    // Anonymous requests carry the "Public" authority, so the authorization managers can grant
    // public resources by checking that authority.
    http.anonymous(anonymous -> anonymous.authorities("Public"));

    http.logout(logout -> {
      logout.logoutSuccessHandler(logoutSuccessHandler());
      logout.addLogoutHandler(logoutHandler());
    });

    // Apply custom security configurations
    for (HttpSecurityCustomizer securityConfigurer : securityConfigurers) {
      securityConfigurer.customize(http);
    }

    // allOf grants when every manager grants or abstains, denies when any manager denies, and
    // returns the default false decision when all abstain. For example, with managers answering
    // null and null, or with no managers at all, the request is denied. With null and true, it is
    // allowed.
    http.authorizeHttpRequests(authorize -> authorize.anyRequest()
        .access(AuthorizationManagers.allOf(new AuthorizationDecision(false), authorizationManagers)));
    // The entry point is used only when an unauthenticated request is refused. Authenticated users
    // who are refused go through the access-denied handling instead.
    http.exceptionHandling(exceptionHandling ->
        exceptionHandling.authenticationEntryPoint(authenticationEntryPoint()));

    return http.build();
  }

  /**
   * Stored passwords are BCrypt hashes, also for the provider that userDetailsService adds.
   */
  @Bean
  public PasswordEncoder passwordEncoder() {
    return new BCryptPasswordEncoder();
  }

  /**
   * setUseForward makes a failed login forward to "/error" on the server, so the browser's URL
   * does not change and no redirect is sent.
   */
  @Bean
  public AuthenticationFailureHandler authenticationFailureHandler() {
    SimpleUrlAuthenticationFailureHandler failureHandler = new SimpleUrlAuthenticationFailureHandler();
    failureHandler.setUseForward(true);
    failureHandler.setDefaultFailureUrl("/error");
    return failureHandler;
  }

  @Bean
  public LogoutSuccessHandler logoutSuccessHandler() {
    SimpleUrlLogoutSuccessHandler handler = new SimpleUrlLogoutSuccessHandler();
    // After logout the client is redirected to "/login?logout".
    handler.setDefaultTargetUrl("/login?logout");
    return handler;
  }

  @Bean
  public SecurityContextLogoutHandler logoutHandler() {
    SecurityContextLogoutHandler logoutHandler = new SecurityContextLogoutHandler();
    // Logout both invalidates the HTTP session and clears the Authentication from the security
    // context.
    logoutHandler.setInvalidateHttpSession(true);
    logoutHandler.setClearAuthentication(true);
    return logoutHandler;
  }

  /**
   * Runs once the application is ready, and only when an "onSystemStarts" event is registered.
   */
  @EventListener(ApplicationReadyEvent.class)
  public void runSystemStartsEvent() {
    if (EventsManager.hasEvent("onSystemStarts")) {
      EventsManager.executeEventOnTransaction("onSystemStarts");
    }
  }

  private CustomHeadersFilter customHeadersFilter() {
    return new CustomHeadersFilter();
  }

  private CustomCorsFilter corsFilter() {
    return new CustomCorsFilter();
  }

  private AuthenticationEntryPoint authenticationEntryPoint() {
    // A LinkedHashMap keeps insertion order, and DelegatingAuthenticationEntryPoint uses the first
    // matcher that matches.
    LinkedHashMap<RequestMatcher, AuthenticationEntryPoint> entryPoints = new LinkedHashMap<>();
    entryPoints.put(SecuritySupport.X_REQUESTED_WITH, new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED));

    DelegatingAuthenticationEntryPoint defaultEntryPoint = new DelegatingAuthenticationEntryPoint(entryPoints);
    // Requests that no matcher selects, which are the non-AJAX ones, are redirected to the login
    // URL "/".
    defaultEntryPoint.setDefaultEntryPoint(new LoginUrlAuthenticationEntryPoint("/"));

    return defaultEntryPoint;
  }

}
