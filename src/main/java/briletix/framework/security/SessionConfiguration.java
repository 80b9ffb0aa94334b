/*
 * Switches Spring Security to session-based handling when any of the session, SAML, OAuth or forms
 * properties is enabled, and to stateless handling otherwise. In session mode, the
 * HttpSecurityCustomizer bean uses the RequestCache bean from the context, normally the one from
 * requestCache(), and keeps the CSRF token in the HttpSession. When briletix.data.enabled is set,
 * a DataSource looked up through JNDI becomes Spring Session's data source. A repository
 * customizer matching that DataSource's driver is then chosen for JDBC session storage. Enabling
 * SAML also makes the session cookie SameSite=None and Secure.
 */
package briletix.framework.security;

import briletix.framework.SessionListener;
import briletix.framework.core.BriletixDatabaseConfiguration;
import briletix.framework.core.DatabaseSupport;

import jakarta.servlet.http.HttpSessionListener;

import javax.naming.NamingException;
import javax.sql.DataSource;

import lombok.AllArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jndi.JndiObjectFactoryBean;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.csrf.CsrfFilter;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;
import org.springframework.security.web.csrf.XorCsrfTokenRequestAttributeHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.session.config.SessionRepositoryCustomizer;
import org.springframework.session.jdbc.Db2JdbcIndexedSessionRepositoryCustomizer;
import org.springframework.session.jdbc.JdbcIndexedSessionRepository;
import org.springframework.session.jdbc.MySqlJdbcIndexedSessionRepositoryCustomizer;
import org.springframework.session.jdbc.OracleJdbcIndexedSessionRepositoryCustomizer;
import org.springframework.session.jdbc.PostgreSqlJdbcIndexedSessionRepositoryCustomizer;
import org.springframework.session.jdbc.config.annotation.SpringSessionDataSource;
import org.springframework.session.web.http.CookieSerializer;
import org.springframework.session.web.http.DefaultCookieSerializer;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class SessionConfiguration {
  /**
   * The four property beans are combined only in isSessionEnabled; samlProperties also drives the
   * cookie settings.
   */
  private final SessionProperties sessionProperties;
  private final SamlProperties samlProperties;
  private final OAuthProperties oauthProperties;
  private final FormsProperties formsProperties;
  private final ApplicationContext context;

  @Bean
  public HttpSecurityCustomizer sessionCustomizer() {
    // The check runs each time the customizer is applied, so property values are read at that
    // point rather than when the bean is created.
    return http -> {
      if (isSessionEnabled()) {
        // getIfUnique yields null when there is no RequestCache bean or there are several.
        var requestCache = context.getBeanProvider(RequestCache.class).getIfUnique();
        http.requestCache(configurer -> configurer.requestCache(requestCache));
        // IF_REQUIRED lets Spring Security create a session only when it needs one, such as to
        // hold the CSRF token or a saved request.
        http.sessionManagement(configurer -> configurer.sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED));
        http.csrf(configurer -> {
          // Storing the token in the HttpSession is why this branch requires sessions; the XOR
          // handler masks the token differently on each request.
          configurer.csrfTokenRepository(new HttpSessionCsrfTokenRepository());
          configurer.csrfTokenRequestHandler(new XorCsrfTokenRequestAttributeHandler());
          configurer.ignoringRequestMatchers("/auth/signup");
        });
        http.addFilterAfter(new CsrfTokenResponseHeaderFilter(), CsrfFilter.class);
      }
      else {
        // In stateless mode Spring Security neither creates a session nor reads the security
        // context from one.
        http.sessionManagement(configurer -> configurer.sessionCreationPolicy(SessionCreationPolicy.STATELESS));
      }
    };
  }

  @Bean
  public ServletListenerRegistrationBean<HttpSessionListener> sessionListener() {
    // This bean and the next each create their own SessionListener, one for servlet container
    // session events and one for the JDBC session repository.
    return new ServletListenerRegistrationBean<>(new SessionListener());
  }

  @Bean
  public SessionRepositoryCustomizer<JdbcIndexedSessionRepository> sessionListenerCustomizer() {
    return new SessionListener();
  }

  @Bean
  public RequestCache requestCache() {
    var requestCache = new HttpSessionRequestCache();
    // A null name makes the saved request match without the default "continue" query parameter.
    requestCache.setMatchingRequestParameterName(null);
    // Ajax requests are not saved for redirect after login
    requestCache.setRequestMatcher(new NegatedRequestMatcher(SecuritySupport.X_REQUESTED_WITH));
    return requestCache;
  }

  @Bean(name = "sessionDataSource")
  @SpringSessionDataSource
  @ConditionalOnProperty("briletix.data.enabled")
  public DataSource sessionDataSource() throws NamingException {
    JndiObjectFactoryBean jndiFactoryBean = new JndiObjectFactoryBean();
    jndiFactoryBean.setJndiName(BriletixDatabaseConfiguration.getBriletixDataSourceName().get());
    jndiFactoryBean.setProxyInterface(DataSource.class);
    // Lookup on startup makes a missing JNDI name fail while this bean is being created.
    jndiFactoryBean.setLookupOnStartup(true);

    // The factory bean is built inside a method and not registered with the container, so its
    // initialisation has to be called here by hand.
    jndiFactoryBean.afterPropertiesSet();

    return (DataSource) jndiFactoryBean.getObject();
  }

  @Bean
  @ConditionalOnProperty("briletix.data.enabled")
  public SessionRepositoryCustomizer<JdbcIndexedSessionRepository> sessionRepositoryCustomizer(@SpringSessionDataSource DataSource dataSource) {
    // MySQL and MariaDB share one customizer, as do both DB2 drivers.
    return switch (DatabaseSupport.getDatabaseDriver(dataSource)) {
      case MYSQL, MARIADB -> new MySqlJdbcIndexedSessionRepositoryCustomizer();
      case ORACLE -> new OracleJdbcIndexedSessionRepositoryCustomizer();
      case POSTGRESQL -> new PostgreSqlJdbcIndexedSessionRepositoryCustomizer();
      case DB2, DB2_AS400 -> new Db2JdbcIndexedSessionRepositoryCustomizer();
      // other databases need no dialect-specific customization
      default -> sessionRepository -> {};
    };
  }

  @Bean
  private CookieSerializer cookieSerializer() {
    DefaultCookieSerializer serializer = new DefaultCookieSerializer();
    if (samlProperties.isEnabled()) {
      // Browsers send a SameSite=None cookie on cross-site posts such as SAML responses only if it
      // is also marked Secure.
      serializer.setSameSite("None");
      serializer.setUseSecureCookie(true);
    }
    return serializer;
  }

  private boolean isSessionEnabled() {
    return sessionProperties.isEnabled()
           || samlProperties.isEnabled()
           || oauthProperties.isEnabled()
           || formsProperties.isEnabled();
  }

}
