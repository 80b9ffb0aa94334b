/*
 * Builds a user's authority list from securable names held by ApiManager. It merges the public,
 * authenticated, user-specific and role-linked securables, plus the role names themselves. The
 * result is deduplicated, sorted and wrapped as SimpleGrantedAuthority. Each helper returns a
 * stream that is consumed exactly once by the findAll method that created it.
 */
package briletix.framework.security;

import briletix.framework.api.ApiManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("unchecked")
public class GrantedAuthorityRepository {


  /**
   * For example, with public ["home"], authenticated ["home", "profile"], no user securables, and
   * role "Admin" linked to "reports", the result is Admin, home, profile, reports. Natural String
   * order puts capital letters before lowercase ones.
   */
  public List<SimpleGrantedAuthority> findAll(final String username) {
    Collection<String> userRoles = ApiManager.byUser(username).getRoles();
    Stream<String> roleSecurables = findRoleSecurables(userRoles);
    Stream<String> publicSecurables = findPublicSecurables();
    Stream<String> authenticatedSecurables = findAuthenticatedSecurables();
    Stream<String> userSecurables = findUserSecurables(username);

    ArrayList<SimpleGrantedAuthority> list = new ArrayList<>();
    list.addAll(Stream.of(publicSecurables, authenticatedSecurables, userSecurables, roleSecurables)
        .reduce(Stream::concat)
        .orElse(Stream.empty())
        .distinct()
        .sorted()
        .map(SimpleGrantedAuthority::new)
        .toList());
    if (list.isEmpty()) {
      for (String role : userRoles) {
        list.add(new SimpleGrantedAuthority(role));
      }
    }

    return list;
  }

  /**
   * Unlike the username version, this one leaves out user-specific securables and has no fallback
   * for an empty list.
   */
  public List<SimpleGrantedAuthority> findAll(final Collection<String> roles) {
    Stream<String> roleSecurables = findRoleSecurables(roles);
    Stream<String> authenticatedSecurables = findAuthenticatedSecurables();
    Stream<String> publicSecurables = findPublicSecurables();

    return Stream.of(publicSecurables, authenticatedSecurables, roleSecurables)
      .reduce(Stream::concat)
      .orElse(Stream.empty())
      .distinct()
      .sorted()
      .map(SimpleGrantedAuthority::new)
      .toList();
  }

  /**
   * The role names themselves are included, so a role with no securables still appears as an
   * authority. Null lists, null securables and null names are dropped here.
   */
  private Stream<String> findRoleSecurables(Collection<String> roles) {
    // Concatena as roles atuais do usuário com as permissões que possuem nessas roles
    Stream<String> originalRoles = roles.stream();

    Stream<String> securables = roles.stream()
      .flatMap(role -> Optional.ofNullable(ApiManager.getRoleSecurables(role)).orElse(Collections.emptyList()).stream())
      .filter(Objects::nonNull)
      .map(securable -> securable.getStringField("name"))
      .filter(Objects::nonNull);

    return Stream.concat(originalRoles, securables);
  }

  private Stream<String> findPublicSecurables() {
    return ApiManager.getPublicSecurables().stream()
      .map(securable -> securable.getStringField("name"));
  }

  private Stream<String> findAuthenticatedSecurables() {
    return ApiManager.getAuthenticatedSecurables().stream()
      .map(securable -> securable.getStringField("name"));
  }

  /**
   * This method is public, unlike the other lookups, so callers can get a user's direct securable
   * names without the merge.
   */
  public Stream<String> findUserSecurables(final String userName){
      return ApiManager.getUserSecurables(userName).stream()
          .map(securable -> securable.getStringField("name"));
  }

}
