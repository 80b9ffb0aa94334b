package briletix.framework.api;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;

/**
 * A named permission; a view securable also has a comma-separated list of URL ant patterns.
 */
@Getter
@Entity
@Table(name = "BRILETIX_SECURABLE")
public class Securable {

  @Id
  private String name;
  private String pattern;

  public String getStringField(String field) {
    return switch (field) {
      case "name" -> name;
      case "pattern" -> pattern;
      default -> throw new IllegalArgumentException(field);
    };
  }
}
