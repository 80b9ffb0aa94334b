/*
 * Starts an in-memory UnboundID directory before the Spring context and registers the LDAP keys,
 * while the "auth" setting of type ad supplies its URL and domain. The context then logs in
 * against it. The directory is static because the static property-source method both creates it
 * and needs its port, and it is shut down once after all tests. Settings are reset after each
 * test. One test builds LdapConfiguration by hand to check the provider without DN patterns.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import briletix.framework.Client;
import briletix.framework.TestSettings;
import briletix.framework.api.ApiManager;
import briletix.framework.api.User;

import com.jayway.jsonpath.JsonPath;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Login against a real LDAP server, UnboundID's in-memory directory, on auth type ad.
 */
@SpringBootTest
@AutoConfigureMockMvc
class LdapLoginTest {

  /**
   * Shared by every test in the class; it is created in startDirectory and closed in
   * stopDirectory.
   */
  private static InMemoryDirectoryServer directory;

  @Autowired
  private MockMvc mockMvc;

  @Autowired
  private GrantedAuthorityRepository grantedAuthorityRepository;

  @DynamicPropertySource
  static void startDirectory(DynamicPropertyRegistry registry) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // Port 0 lets the system pick a free port, which url() reads once the listener runs.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
    directory = new InMemoryDirectoryServer(config);
    // Entries are added parent first, since each child DN needs its parent to exist.
    directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
    directory.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
    directory.add("dn: uid=lara,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: lara",
        "cn: Lara Croft", "sn: Croft", "userPassword: Secret#123");
    directory.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob",
        "cn: Bob", "sn: Bob", "mail: bob@corp.example", "userPassword: Secret#123");
    // Group members are full DNs, which the filter (member={0}) matches against the bound user's
    // DN.
    directory.add("dn: cn=Sales,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: Sales",
        "member: uid=lara,ou=people,dc=example,dc=com");
    directory.add("dn: cn=Blocked,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: Blocked",
        "member: uid=bob,ou=people,dc=example,dc=com");
    // This must run before url() below, which reads the port chosen by the listener.
    directory.startListening();

    // Auth type ad: the settings file's host and domain become the LDAP keys at start.
    TestSettings.set("auth", "{\"type\": \"ad\", \"hostname\": \"" + url() + "\", \"defaultDomain\": \"example.com\"}");
    registry.add("briletix.security.ldap.provider", () -> "ldap");
    // {0} is replaced by the login name and resolved under the base DN in the URL, so lara binds
    // as uid=lara,ou=people,dc=example,dc=com.
    registry.add("briletix.security.ldap.userDnPatterns[0]", () -> "uid={0},ou=people");
    registry.add("briletix.security.ldap.groupSearchBase", () -> "ou=groups");
    registry.add("briletix.security.ldap.groupSearchFilter", () -> "(member={0})");
  }

  private static String url() {
    return "ldap://localhost:" + directory.getListenPort() + "/dc=example,dc=com";
  }

  @AfterAll
  static void stopDirectory() {
    directory.shutDown(true);
  }

  @AfterEach
  void resetSettings() {
    TestSettings.reset();
  }

  @Test
  void directoryUserLogsInWithItsGroupsAndIsStored() throws Exception {
    Client client = new Client(mockMvc);
    // With the XMLHttpRequest header, an anonymous request gets 401 as its status.
    assertThat(client.perform(get("/reports/x").header("X-Requested-With", "XMLHttpRequest")).getStatus()).isEqualTo(401);
    assertThat(FormLoginTest.login(client, "lara", "Wrong#123").getStatus()).isEqualTo(401);
    assertThat(FormLoginTest.login(client, "lara", "Secret#123").getStatus()).isEqualTo(200);
    // Lara is logged in but lacks the authority this path needs, so the answer is 403 rather than
    // 401.
    assertThat(client.perform(get("/reports/x")).getStatus()).isEqualTo(403);

    String me = client.perform(get("/me")).getContentAsString();
    // Roles come back as one comma-joined string, and the group cn Sales appears as SALES.
    assertThat(((String) JsonPath.read(me, "$.roles")).split(",")).contains("Authenticated", "Public", "SALES");
    User stored = ApiManager.byUser("lara").getUser();
    assertThat(stored.getName()).isEqualTo("Lara Croft");
    assertThat(stored.getEmail()).isEqualTo("lara@example.com");
  }

  @Test
  void memberOfABlockedGroupIsRefused() throws Exception {
    // Bob belongs to cn=Blocked. The list entry " blocked", with its leading space and lower case,
    // still refuses him.
    TestSettings.set("auth", "{\"groupName\": \"Guests, blocked\"}");
    Client client = new Client(mockMvc);
    // The refusal is an unchecked exception that leaves the filter chain (a 500 on a server).
    assertThatThrownBy(() -> FormLoginTest.login(client, "bob", "Secret#123")).hasMessageContaining("User not authorized");
    // The refused login leaves no session behind, so /me stays 401.
    assertThat(client.perform(get("/me").header("X-Requested-With", "XMLHttpRequest")).getStatus()).isEqualTo(401);
  }

  @Test
  void withoutDnPatternsUsersAreFoundByUid() {
    // With no userDnPatterns set, the provider must search the directory to find bob's entry by
    // uid.
    LdapProperties properties = new LdapProperties();
    // The value has spaces and capitals; the principal's provider comes back as "ldap".
    properties.setProvider(" LDAP ");
    properties.setUrl(url());
    properties.setGroupSearchBase("ou=groups");
    properties.setGroupSearchFilter("(member={0})");
    Authentication authentication = new LdapConfiguration(properties, grantedAuthorityRepository).ldapAuthenticationProvider()
        .authenticate(UsernamePasswordAuthenticationToken.unauthenticated("bob", "Secret#123"));

    BriletixUserDetails details = (BriletixUserDetails) authentication.getPrincipal();
    assertThat(details.getProvider()).isEqualTo("ldap");
    // Here the e-mail comes from bob's mail attribute rather than being built from the domain.
    assertThat(details.getEmail()).isEqualTo("bob@corp.example");
    // On this direct call, the Blocked group becomes the authority BLOCKED; no refusal is raised
    // by the provider.
    assertThat(authentication.getAuthorities()).extracting(GrantedAuthority::getAuthority)
        .containsAll(List.of("Authenticated", "Public", "BLOCKED"));
  }
}
