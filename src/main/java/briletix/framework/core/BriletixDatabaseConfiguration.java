package briletix.framework.core;

import java.util.Optional;

import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class BriletixDatabaseConfiguration {

  private static final String JDBC_CONTEXT = "java:comp/env/jdbc";

  /**
   * The JNDI name of the application's data source: the first one declared under
   * java:comp/env/jdbc, or empty without JNDI.
   */
  public static Optional<String> getBriletixDataSourceName() {
    try {
      NamingEnumeration<NameClassPair> dataSources = new InitialContext().list(JDBC_CONTEXT);
      return dataSources.hasMore() ? Optional.of(JDBC_CONTEXT + "/" + dataSources.next().getName()) : Optional.empty();
    } catch (NamingException e) {
      return Optional.empty();
    }
  }
}
