/*
 * Binds the briletix.security.ldap settings used by LdapConfiguration. provider defaults to "ad",
 * and any value other than "ldap" selects Active Directory. An empty userDnPatterns makes the
 * generic provider search by uid, and groupRoleAttribute defaults to "cn".
 */
package briletix.framework.security;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "briletix.security.ldap")
public class LdapProperties {
  private boolean enabled;
  private String url;
  private String domain;
  private String provider = "ad"; // "ad" | "ldap"
  /**
   * Each pattern is handed to the bind authenticator; leaving the list empty switches to the uid
   * search.
   */
  private List<String> userDnPatterns = new ArrayList<>();
  private String groupSearchBase;
  private String groupSearchFilter;
  private String groupRoleAttribute = "cn";
}
