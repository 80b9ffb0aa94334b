/*
 * Turns on form login when briletix.security.forms.enabled is true. It supplies an
 * HttpSecurityCustomizer that wires the API success and failure handlers into form login and
 * enables remember-me with defaults. As a BeanPostProcessor, it also makes each user-details
 * authentication provider bean report a missing user as its own exception.
 */
package briletix.framework.security;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.stereotype.Component;

/**
 * Loaded only when briletix.security.forms.enabled is true. A missing property leaves form login
 * off.
 */
@Component
@ConditionalOnProperty(prefix = "briletix.security.forms", name = "enabled", havingValue = "true")
@RequiredArgsConstructor
public class FormsConfiguration implements BeanPostProcessor {

  private final ApiAuthenticationFailureHandler authenticationFailureHandler;
  private final ApiAuthenticationSuccessHandler authenticationSuccessHandler;

  /**
   * The lambda changes nothing until some other code calls customize with the HttpSecurity being
   * built.
   */
  @Bean
  public HttpSecurityCustomizer formsCustomizer() {
    return http -> http.formLogin(configurer -> {
      configurer.failureHandler(authenticationFailureHandler);
      configurer.successHandler(authenticationSuccessHandler);
    }).rememberMe(Customizer.withDefaults());
  }

  /**
   * This runs for every bean in the context after it is initialized. Only
   * AbstractUserDetailsAuthenticationProvider beans are changed, and all other beans are returned
   * untouched. Providers created with new outside the container are never visited.
   */
  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
    if (bean instanceof AbstractUserDetailsAuthenticationProvider authenticationProvider) {
      // Permite lançar uma exceção diferente quando o usuário não existe
      authenticationProvider.setHideUserNotFoundExceptions(false);
    }
    return bean;
  }

}
