package briletix.framework.api;

import briletix.framework.persistence.PasswordEncoderListener;
import briletix.framework.persistence.ValidPassword;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.Id;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A user of the application. Saving it checks the password rules and stores the BCrypt hash of a
 * plaintext password with the newest hashes as history. The hash is written to the row only, so
 * the user is always read from the database, not from the shared cache.
 */
@Cacheable(false)
@Getter
@Setter
@Entity
@Table(name = "BRILETIX_USER")
@EntityListeners(PasswordEncoderListener.class)
@ValidPassword(passwordProperty = "password", passwordHistoryProperty = "passwordHistory")
public class User {

  @Id
  private String id = UUID.randomUUID().toString();
  private String username;
  private String normalizedUserName;
  private String email;
  private String normalizedEmail;
  private String name;
  private String password;
  @JsonIgnore
  @Column(length = 1000)
  private String passwordHistory;
  private int accessFailedCount;
  @Temporal(TemporalType.TIMESTAMP)
  private Date lockoutEnd;

  @JsonIgnore
  @ManyToMany
  @JoinTable(name = "BRILETIX_USER_ROLE")
  private List<Role> roles = new ArrayList<>();

  @JsonIgnore
  @ManyToMany
  @JoinTable(name = "BRILETIX_USER_SECURABLE")
  private List<Securable> securables = new ArrayList<>();

  /**
   * A copy of the user's profile without its password.
   */
  public User resetPassword() {
    User copy = new User();
    copy.id = id;
    copy.username = username;
    copy.normalizedUserName = normalizedUserName;
    copy.email = email;
    copy.normalizedEmail = normalizedEmail;
    copy.name = name;
    copy.accessFailedCount = accessFailedCount;
    copy.lockoutEnd = lockoutEnd;
    return copy;
  }
}
