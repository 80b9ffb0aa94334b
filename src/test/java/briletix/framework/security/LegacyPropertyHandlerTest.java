/*
 * Runs LegacyPropertyHandler as an initializer on a bare context whose environment holds one map
 * source of legacy keys. It then reads back the map source the handler adds under its own class
 * name. The "auth" value of TestSettings and the legacy security.oauth2.* keys are the inputs, and
 * briletix.security.* entries are the output. Settings are reset after each test so one test's
 * auth type does not reach the next.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;

import briletix.framework.TestSettings;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * The settings file and the legacy keys become briletix.security.* keys.
 */
class LegacyPropertyHandlerTest {

  @AfterEach
  void resetSettings() {
    TestSettings.reset();
  }

  /**
   * Adding the test map first gives it the highest precedence, and the handler's result is found
   * by the class name it registers under.
   */
  private Map<String, Object> upgrade(Map<String, Object> properties) {
    GenericApplicationContext context = new GenericApplicationContext();
    context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
    new LegacyPropertyHandler().initialize(context);
    PropertySource<?> upgraded = context.getEnvironment().getPropertySources().get(LegacyPropertyHandler.class.getName());
    return ((MapPropertySource) upgraded).getSource();
  }

  @Test
  void tokenTurnsOnFormsAndTokens() {
    // With no keys and reset settings, the result is exactly these three entries and nothing else.
    assertThat(upgrade(Map.of())).containsExactlyInAnyOrderEntriesOf(Map.of("briletix.security.enabled", "true",
        "briletix.security.forms.enabled", "true", "briletix.security.token.enabled", "true"));
  }

  @Test
  void nenhumaTurnsSecurityOffEvenWhenAskedFor() {
    TestSettings.set("auth", "{\"type\": \"Nenhuma\"}");
    // Nenhuma wins over an explicit authentication=true, and the result holds only enabled=false.
    assertThat(upgrade(Map.of("briletix.security.authentication", "true")))
        .containsExactlyEntriesOf(Map.of("briletix.security.enabled", "false"));
  }

  @Test
  void activeDirectoryTurnsOnLdapFormsWithoutTokens() {
    // The surrounding spaces in the hostname are trimmed in the ldap.url entry.
    TestSettings.set("auth", "{\"type\": \"ad\", \"hostname\": \" ldap://dc.example:389 \", \"defaultDomain\": \"example.com\"}");
    assertThat(upgrade(Map.of())).containsEntry("briletix.security.ldap.enabled", "true")
        .containsEntry("briletix.security.ldap.url", "ldap://dc.example:389")
        .containsEntry("briletix.security.ldap.domain", "example.com")
        .containsEntry("briletix.security.enabled", "true")
        .containsEntry("briletix.security.forms.enabled", "true")
        .containsEntry("briletix.security.token.enabled", "false");
    // An explicit authentication=false still turns security off under type ad.
    assertThat(upgrade(Map.of("briletix.security.authentication", "false"))).containsEntry("briletix.security.enabled", "false");

    TestSettings.set("auth", "{\"type\": \"activedirectory\", \"hostname\": \"ldap://dc.example:389\"}");
    // Only the spelling "ad" turns LDAP on; "activedirectory" adds no ldap.enabled key.
    assertThat(upgrade(Map.of())).doesNotContainKey("briletix.security.ldap.enabled");
  }

  @Test
  void legacyClientComesFirstThenTheActiveSocialNetworks() {
    // Two of the three networks are active; the entry named google is not.
    TestSettings.set("auth", "{\"socialLogin\": true, \"socialNetworks\": ["
        + "{\"name\": \"linkedin\", \"active\": true, \"appId\": \"li-id\", \"appSecret\": \"li-secret\"},"
        + "{\"name\": \"google\", \"active\": false, \"appId\": \"g-id\", \"appSecret\": \"g-secret\"},"
        + "{\"name\": \"github\", \"active\": true, \"appId\": \"gh-id\", \"appSecret\": \"gh-secret\"}]}");
    Map<String, Object> upgraded = upgrade(Map.of(
        "security.oauth2.client.clientId", "legacy-id",
        "security.oauth2.client.accessTokenUri", "https://sso.example/realms/r/protocol/openid-connect/token"));

    // The legacy client becomes registration 0 named default, and its jwkSetUri replaces the final
    // "token" of the token URI with "certs". The active networks follow, github before linkedin
    // although listed after it. The inactive one is dropped, so index 3 is absent, and linkedin
    // gets removeNonce.
    assertThat(upgraded).containsEntry("briletix.security.oauth.enabled", "true")
        .containsEntry("briletix.security.oauth.registrations[0].name", "default")
        .containsEntry("briletix.security.oauth.registrations[0].clientId", "legacy-id")
        .containsEntry("briletix.security.oauth.registrations[0].tokenUri", "https://sso.example/realms/r/protocol/openid-connect/token")
        .containsEntry("briletix.security.oauth.registrations[0].jwkSetUri", "https://sso.example/realms/r/protocol/openid-connect/certs")
        .containsEntry("briletix.security.oauth.registrations[1].name", "github")
        .containsEntry("briletix.security.oauth.registrations[1].clientId", "gh-id")
        .containsEntry("briletix.security.oauth.registrations[2].name", "linkedin")
        .containsEntry("briletix.security.oauth.registrations[2].removeNonce", "true")
        .doesNotContainKey("briletix.security.oauth.registrations[3].name");
  }

  @Test
  void legacySamlIsSwitchedOnOnlyWithARealEntityId() {
    // The entity id "entityId" counts as unset, so the registration keys are written but SAML
    // stays off.
    Map<String, Object> placeholder = upgrade(Map.of("security.oauth2.saml.metadataUrl", "https://idp.example/metadata",
        "security.oauth2.saml.entityId", "entityId"));
    assertThat(placeholder).containsEntry("briletix.security.saml.registrations[0].metadataUrl", "https://idp.example/metadata")
        .doesNotContainKey("briletix.security.saml.enabled");

    // A URL entity id turns SAML on and names registration 0 default.
    assertThat(upgrade(Map.of("security.oauth2.saml.metadataUrl", "https://idp.example/metadata",
        "security.oauth2.saml.entityId", "https://sp.example")))
        .containsEntry("briletix.security.saml.enabled", "true")
        .containsEntry("briletix.security.saml.registrations[0].name", "default");
  }
}
