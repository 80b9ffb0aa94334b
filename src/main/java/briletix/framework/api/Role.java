package briletix.framework.api;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A role and the securables granted to it. The roles Public and Authenticated hold what anonymous
 * and logged-in users get.
 */
@Getter
@Entity
@Table(name = "BRILETIX_ROLE")
public class Role {

  @Id
  private String name;

  @ManyToMany
  @JoinTable(name = "BRILETIX_ROLE_SECURABLE")
  private List<Securable> securables = new ArrayList<>();
}
