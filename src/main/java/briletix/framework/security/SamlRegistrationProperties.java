/*
 * Per-registration SAML settings: the metadata location, and the classpath keystore, alias and
 * passwords for the signing key. The entity id is optional.
 */
package briletix.framework.security;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SamlRegistrationProperties extends RegistrationProperties {
    private String metadataUrl;
    private String privateKeyAlias;
    private String privateKeyPass;
    private String keystoreFile;
    private String keystorePass;
    private String entityId;
}
