package briletix.framework;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

/**
 * The start: embedded Tomcat from main, or the same war deployed to Tomcat 10.
 */
@SpringBootApplication
public class BriletixApplication extends SpringBootServletInitializer {

  public static void main(String[] args) {
    SpringApplication.run(BriletixApplication.class, args);
  }
}
