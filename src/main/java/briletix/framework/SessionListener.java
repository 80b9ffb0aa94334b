package briletix.framework;

import cronapi.AppConfig;

import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.time.Duration;

import org.springframework.session.config.SessionRepositoryCustomizer;
import org.springframework.session.jdbc.JdbcIndexedSessionRepository;

/**
 * A new session lives as long as a token: its timeout is the token lifetime. Sessions that Spring
 * Session keeps in the database are not the container's and reach no HttpSessionListener, so the
 * same timeout is their repository's default.
 */
public class SessionListener implements HttpSessionListener, SessionRepositoryCustomizer<JdbcIndexedSessionRepository> {

  @Override
  public void sessionCreated(HttpSessionEvent event) {
    event.getSession().setMaxInactiveInterval((int) AppConfig.tokenExpiration());
  }

  @Override
  public void customize(JdbcIndexedSessionRepository sessionRepository) {
    sessionRepository.setDefaultMaxInactiveInterval(Duration.ofSeconds(AppConfig.tokenExpiration()));
  }
}
