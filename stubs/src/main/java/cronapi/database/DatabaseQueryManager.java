/*
 * Stand-in for the maker's runtime library (cronapi.database.DatabaseQueryManager), which cannot be
 * had. It inserts audit rows: type, user and date in their own columns, the whole record as JSON.
 */
package cronapi.database;

import com.google.gson.Gson;

import cronapi.Var;

import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class DatabaseQueryManager {

  private final String entity;
  private final DataSource dataSource;

  public DatabaseQueryManager(String entity, DataSource dataSource) {
    this.entity = entity;
    this.dataSource = dataSource;
  }

  public String getEntity() {
    return entity;
  }

  public void insert(Var record) {
    Map<?, ?> fields = record.getObjectAsMap();
    new JdbcTemplate(dataSource).update("INSERT INTO AUDIT_LOG (LOG_TYPE, LOG_USER, LOG_DATE, CONTENT) VALUES (?, ?, ?, ?)",
        fields.get("type"), fields.get("user"), fields.get("date"), new Gson().toJson(fields));
  }
}
