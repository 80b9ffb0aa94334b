/*
 * Builds the user from directory attributes, taking the first non-blank value among several
 * attributes for name, email and phone. When no email attribute is set, it uses username@domain.
 * The password and the security stamp are random UUIDs, so the LDAP password never enters the
 * record. Authorities merge three sources: those LDAP supplied, repository authorities for the
 * group names derived from them, and repository authorities for the username. The DN, URL and
 * domain are carried in the payload.
 */
package briletix.framework.security;

import briletix.framework.api.ApiManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

/**
 * Turns an LDAP login into BriletixUserDetails with provider "ldap". Writing back to the directory
 * is refused.
 */
public class BriletixLdapUserDetailsContextMapper implements UserDetailsContextMapper {

    /**
     * May be null or blank; then no email is derived from the username.
     */
    private final String domain;
    private final String ldapUrl;
    private final GrantedAuthorityRepository grantedAuthorityRepository;

    public BriletixLdapUserDetailsContextMapper(String domain, String ldapUrl, GrantedAuthorityRepository grantedAuthorityRepository) {
        this.domain = domain;
        this.ldapUrl = ldapUrl;
        this.grantedAuthorityRepository = grantedAuthorityRepository;
    }

    @Override
    public UserDetails mapUserFromContext(DirContextOperations ctx, String username, Collection<? extends GrantedAuthority> authorities) {
        // The username comes last, so the name falls back to the login name when all three
        // attributes are blank.
        String name = firstNonBlank(
                ctx.getStringAttribute("cn"),
                ctx.getStringAttribute("displayName"),
                ctx.getStringAttribute("givenName"),
                username
        );

        String email = firstNonBlank(ctx.getStringAttribute("mail"), ctx.getStringAttribute("email"));

        // For example, username "u1" and domain "dom" give "u1@dom".
        if ((email == null || email.isBlank()) && domain != null && !domain.isBlank()) {
            email = username + "@" + domain;
        }

        String phone = firstNonBlank(ctx.getStringAttribute("telephoneNumber"), ctx.getStringAttribute("mobile"));

        // A new random value on every mapping, so it never matches the directory password.
        String password = UUID.randomUUID().toString();
        // Built before the builder so that the group lookups run on every mapping.
        Set<GrantedAuthority> safeAuthorities = buildAuthorities(username, authorities);

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("dnRelativo", ctx.getDn() != null ? ctx.getDn().toString() : null);
        payload.put("ldapUrl", ldapUrl);
        payload.put("domain", domain);

        BriletixUserDetails.Builder builder = BriletixUserDetails.newBuilder()
                .setProvider("ldap")
                .setUserName(username)
                .setNormalizedUserName(ApiManager.normalize(username))
                .setName(name)
                .setPhoneNumber(phone)
                .setPhoneNumberConfirmed(phone != null && !phone.isBlank())
                .setPassword(password)
                .setSecurityStamp(UUID.randomUUID().toString())
                .setTwoFactorEnabled(false)
                .setLockoutEnabled(false)
                .setAccessFailedCount(0)
                .setAuthorities(safeAuthorities)
                .setPayload(payload);

        // Any email is marked confirmed, including one derived from the domain.
        if (email != null && !email.isBlank()) {
            builder.setEmail(email)
                   .setNormalizedEmail(ApiManager.normalize(email))
                   .setEmailConfirmed(true);
        } else {
            builder.setEmail(null)
                   .setNormalizedEmail(null)
                   .setEmailConfirmed(false);
        }

        return builder.build();
    }

    @Override
    public void mapUserToContext(UserDetails user, DirContextAdapter ctx) {
        throw new UnsupportedOperationException("LDAP authentication is read-only.");
    }

    private static String firstNonBlank(String... vals) {
        // Guards a null varargs array; a null element is skipped by the loop instead.
        if (vals == null) return null;
        for (String v : vals) {
            if (v != null && !v.isBlank()) return v;
        }
        return null;
    }

    private Set<GrantedAuthority> buildAuthorities(String username, Collection<? extends GrantedAuthority> authorities) {
        Set<GrantedAuthority> safeAuthorities = new LinkedHashSet<>();

        // When LDAP supplies no authorities, only the username's repository authorities are added.
        if (authorities != null) {
            safeAuthorities.addAll(authorities);

            // The LinkedHashSet keeps the first-seen order and drops duplicate group names; names
            // that normalize to blank are filtered out.
            LinkedHashSet<String> ldapGroups = authorities.stream()
                    .map(GrantedAuthority::getAuthority)
                    .map(BriletixLdapUserDetailsContextMapper::normalizeAuthority)
                    .filter(authority -> authority != null && !authority.isBlank())
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            safeAuthorities.addAll(grantedAuthorityRepository.findAll(ldapGroups));
        }

        // Added in every case, after the LDAP-derived authorities.
        safeAuthorities.addAll(grantedAuthorityRepository.findAll(username));

        return safeAuthorities;
    }

    private static String normalizeAuthority(String authority) {
        if (authority == null || authority.isBlank()) {
            // The empty result is removed by the blank filter in buildAuthorities.
            return "";
        }

        String s = authority.trim();

        // Only one prefix is stripped: "CN=Admins,OU=Groups" gives "Admins", "cn=Ops" gives "Ops",
        // and "CN=ROLE_X" stays "ROLE_X" because it returns here.
        if (s.regionMatches(true, 0, "CN=", 0, 3)) {
            int comma = s.indexOf(',');
            return comma > 0 ? s.substring(3, comma).trim() : s.substring(3).trim();
        }

        // Case-insensitive, so "role_user" and "ROLE_USER" both give "user" or "USER", keeping
        // their case.
        if (s.regionMatches(true, 0, "ROLE_", 0, 5)) {
            return s.substring(5).trim();
        }

        return s;
    }

}
