/*
 * Maps a revoked token's id and expiration to a row; ApiManager saves it by merge and reads back
 * the ids that have not expired yet.
 */
package briletix.framework.api;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The id of a revoked token, kept until the token expires.
 */
@Entity
@Table(name = "BRILETIX_INVALIDATED_TOKEN")
public class InvalidatedToken {

  @Id
  private String id;
  @Temporal(TemporalType.TIMESTAMP)
  private Date expiration;

  /**
   * The no-argument constructor that JPA needs to build instances when reading rows.
   */
  protected InvalidatedToken() {
  }

  public InvalidatedToken(String id, Date expiration) {
    this.id = id;
    this.expiration = expiration;
  }
}
