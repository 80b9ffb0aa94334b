/*
 * Stand-in for the maker's runtime library (cronapi.database.HistoryListener), which cannot be had.
 * The audit log manager writes to the table AUDIT_LOG of the application's database.
 */
package cronapi.database;

import briletix.framework.core.BriletixConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class HistoryListener {

  public static final String CURRENT_IP = currentIp();

  private static volatile boolean tableCreated;

  private static String currentIp() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      return null;
    }
  }

  /**
   * The manager of the audit log entity, or null when the application has no database.
   */
  public static DatabaseQueryManager getAuditLogManager() {
    DataSource dataSource = (DataSource) BriletixConfiguration.getBean(DataSource.class);
    if (dataSource == null) {
      return null;
    }
    if (!tableCreated) {
      new JdbcTemplate(dataSource).execute("CREATE TABLE IF NOT EXISTS AUDIT_LOG (LOG_TYPE VARCHAR(255), "
          + "LOG_USER VARCHAR(255), LOG_DATE TIMESTAMP, CONTENT VARCHAR(4000))");
      tableCreated = true;
    }
    return new DatabaseQueryManager(AuditLog.class.getName(), dataSource);
  }
}
