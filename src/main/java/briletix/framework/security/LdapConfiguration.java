/*
 * Registers an LDAP authentication provider when briletix.security.ldap.enabled is "true". The
 * provider setting selects a generic bind-based LDAP provider for "ldap" and Active Directory for
 * anything else. Both are passed through postProcess, which installs the Briletix user-details
 * mapper and an authorities mapper. That mapper normalizes group names and rejects users in groups
 * listed by AppConfig.groupName(). It adds base roles, the groups themselves and repository
 * authorities. ldapCustomizer adds the chosen provider to HttpSecurity.
 */
package briletix.framework.security;

import cronapi.AppConfig;

import briletix.framework.api.ApiManager;
import briletix.framework.i18n.Messages;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.AbstractLdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;

@Configuration
@RequiredArgsConstructor
@ConditionalOnProperty(prefix = "briletix.security.ldap", name = "enabled", havingValue = "true")
public class LdapConfiguration {
  private final LdapProperties ldapProperties;
  private final GrantedAuthorityRepository grantedAuthorityRepository;

  @Bean
  public AuthenticationProvider ldapAuthenticationProvider() {
    // Trimmed and lowercased with ROOT, so " LDAP " selects the generic provider, while null or an
    // unknown value such as "openldap" falls to Active Directory.
    String provider = (ldapProperties.getProvider() == null)
        ? "ad"
        : ldapProperties.getProvider().trim().toLowerCase(Locale.ROOT);

    return "ldap".equals(provider) ? buildGenericLdapProvider() : buildAdProvider();
  }

  @Bean
  public HttpSecurityCustomizer ldapCustomizer(AuthenticationProvider ldapAuthenticationProvider) {
    return http -> http.authenticationProvider(ldapAuthenticationProvider);
  }

  private AuthenticationProvider buildAdProvider() {
    ActiveDirectoryLdapAuthenticationProvider provider =
            new ActiveDirectoryLdapAuthenticationProvider(
                    ldapProperties.getDomain(),
                    ldapProperties.getUrl());

    // Active Directory sub-error codes become specific exceptions, so an expired or locked account
    // fails with a distinct exception rather than a generic bad-credentials error.
    provider.setConvertSubErrorCodesToExceptions(true);
    provider.setUseAuthenticationRequestCredentials(true);

    return postProcess(provider);
  }

  private AuthenticationProvider buildGenericLdapProvider() {
    DefaultSpringSecurityContextSource contextSource =
        new DefaultSpringSecurityContextSource(ldapProperties.getUrl());
    // Built outside the container, so it must be initialized by hand before use.
    contextSource.afterPropertiesSet();

    BindAuthenticator bindAuthenticator = new BindAuthenticator(contextSource);
    // DN patterns take precedence; without them the user is found by searching from the root with
    // (uid={0}), where {0} is the login name.
    if (ldapProperties.getUserDnPatterns() != null && !ldapProperties.getUserDnPatterns().isEmpty()) {
      bindAuthenticator.setUserDnPatterns(ldapProperties.getUserDnPatterns().toArray(String[]::new));
    } else {
      bindAuthenticator.setUserSearch(new FilterBasedLdapUserSearch("", "(uid={0})", contextSource));
    }

    DefaultLdapAuthoritiesPopulator authPopulator =
        new DefaultLdapAuthoritiesPopulator(contextSource, ldapProperties.getGroupSearchBase());
    authPopulator.setGroupSearchFilter(ldapProperties.getGroupSearchFilter());
    authPopulator.setGroupRoleAttribute(ldapProperties.getGroupRoleAttribute());

    LdapAuthenticationProvider provider = new LdapAuthenticationProvider(bindAuthenticator, authPopulator);
    provider.setUserDetailsContextMapper(
        new BriletixLdapUserDetailsContextMapper(
            ldapProperties.getDomain(),
            ldapProperties.getUrl(),
            grantedAuthorityRepository));
    return postProcess(provider);
  }
  private <O> O postProcess(O object) {
    if (object instanceof AbstractLdapAuthenticationProvider provider) {

      provider.setUserDetailsContextMapper(
              new BriletixLdapUserDetailsContextMapper(
                      ldapProperties.getDomain(),
                      ldapProperties.getUrl(),
                      grantedAuthorityRepository
              )
      );

      provider.setAuthoritiesMapper(authorities -> {


        // Example: "CN=Admins,OU=Groups" becomes "Admins", "ROLE_USER" becomes "USER", and null or
        // blank entries are dropped; the LinkedHashSet keeps first-seen order and drops exact
        // repeats.
        Set<String> userGroupsRaw = authorities.stream()
                .map(a -> (a != null ? normalizeGroup(a.getAuthority()) : ""))
                .map(s -> (s == null ? "" : s.trim()))
                .filter(s -> !s.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // The normalized copy is used only for the blocked-group comparison; authorities are still
        // built from the raw names.
        Set<String> userGroupsNorm = userGroupsRaw.stream()
                .map(ApiManager::normalize)
                .collect(Collectors.toSet());

        String blockedCfg = AppConfig.groupName();
        if(blockedCfg != null && !blockedCfg.isBlank()) {

          // The setting is a comma list such as "Guests, Contractors"; if any of its normalized
          // entries matches any of the user's normalized groups, the login fails with the
          // localized message.
          Set<String> blockedGroupsNorm = Arrays.stream(blockedCfg.split(","))
                  .map(String::trim)
                  .filter(s -> !s.isBlank())
                  .map(ApiManager::normalize)
                  .collect(Collectors.toSet());

          boolean blocked = userGroupsNorm.stream().anyMatch(blockedGroupsNorm::contains);
          if (blocked) {
            throw new RuntimeException(Messages.getString("UserNotAuthorized", ""));
          }
        }

        Set<GrantedAuthority> out = new LinkedHashSet<>();

        // Every user who passes the block check gets these two authorities, even with no groups at
        // all.
        out.add(new SimpleGrantedAuthority("Authenticated"));
        out.add(new SimpleGrantedAuthority("Public"));

        userGroupsRaw.forEach(g -> out.add(new SimpleGrantedAuthority(g)));

        // Repository authorities are looked up by the raw group names; the set discards any that
        // duplicate ones already added.
        out.addAll(grantedAuthorityRepository.findAll(userGroupsRaw));

        return out;
      });
    }

    return object;
  }

  private String normalizeGroup(String authority) {
    if (authority == null || authority.isBlank()) return "";
    String s = authority.trim();
    // The prefix check ignores case and keeps the text up to the first comma: "cn=Dev Team,ou=x"
    // gives "Dev Team" and "CN=Ops" gives "Ops".
    if (s.regionMatches(true, 0, "CN=", 0, 3)) {
      int comma = s.indexOf(',');
      return (comma > 0) ? s.substring(3, comma).trim() : s.substring(3).trim();
    }
    if (s.regionMatches(true, 0, "ROLE_", 0, 5)) {
      return s.substring(5).trim();
    }
    return s;
  }

}
