/*
 * Describes one login option; its fields are set only through the Lombok builder and read through
 * getters.
 */
package briletix.framework.security;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class AuthenticationMethod {
    private String key;
    private String loginURL;
    private String icon;
    private String displayName;
    private String method;
}
