/*
 * Finds which kind of database a data source points to.
 */
package briletix.framework.core;

import briletix.framework.BriletixFrameworkException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.boot.jdbc.DatabaseDriver;

public class DatabaseSupport {

  /**
   * The database behind the data source, from its connection URL.
   */
  public static DatabaseDriver getDatabaseDriver(DataSource dataSource) {
    // Opens a connection only to read its URL, and try-with-resources closes it again. An
    // unrecognized URL gives DatabaseDriver.UNKNOWN; an SQLException becomes a
    // BriletixFrameworkException.
    try (Connection connection = dataSource.getConnection()) {
      return DatabaseDriver.fromJdbcUrl(connection.getMetaData().getURL());
    } catch (SQLException e) {
      throw new BriletixFrameworkException(e);
    }
  }
}
