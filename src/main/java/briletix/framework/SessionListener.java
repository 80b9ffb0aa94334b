package briletix.framework;

import cronapi.AppConfig;

import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

/**
 * A new session lives as long as a token: its timeout is the token lifetime.
 */
public class SessionListener implements HttpSessionListener {

  @Override
  public void sessionCreated(HttpSessionEvent event) {
    event.getSession().setMaxInactiveInterval((int) AppConfig.tokenExpiration());
  }
}
