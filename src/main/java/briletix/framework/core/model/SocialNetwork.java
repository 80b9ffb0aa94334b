/*
 * Settings for one social login provider; active starts as false.
 */
package briletix.framework.core.model;

import lombok.Getter;

@Getter
public class SocialNetwork {
  private String name;
  private Boolean active = false;
  private String appId;
  private String appSecret;
}
