/*
 * The auth section of the settings, filled by Gson; both Boolean flags start as false.
 */
package briletix.framework.core.model;

import java.util.List;

import lombok.Getter;

@Getter
public class Auth {
  private String type;
  private String hostname;
  private String defaultDomain;
  private Boolean socialLogin = false;
  private List<SocialNetwork> socialNetworks;
  private Boolean invalidatedTokenCache = false;
}
