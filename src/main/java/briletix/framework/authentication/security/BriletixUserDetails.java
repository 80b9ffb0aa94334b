/*
 * Holds one user's identity, contact, lockout and authority data for Spring Security, built once
 * through the nested Builder. Builder setters record values and return the builder for chaining,
 * and build copies each value into a new instance that has no setters of its own. Spring Security
 * reads the username, password, authorities and the four account-status flags. Of the flags, only
 * the lock flag depends on stored data; the other three are fixed at true. The authority set,
 * picture array and payload map are passed by reference, so later changes by their owner show
 * through the built object.
 */
package briletix.framework.authentication.security;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class BriletixUserDetails implements UserDetails {

    private String name;
    private String userName;
    /**
     * The normalized form is what Spring Security receives as the username; userName is exposed
     * only through getUserName.
     */
    private String normalizedUserName;
    private String email;
    private String normalizedEmail;
    private boolean emailConfirmed;
    private String password;
    private String securityStamp;
    private String phoneNumber;
    private boolean phoneNumberConfirmed;
    private boolean twoFactorEnabled;
    private OffsetDateTime lockoutEnd;
    private boolean lockoutEnabled;
    /**
     * Stored and exposed only; nothing in this class compares it with a limit.
     */
    private int accessFailedCount;
    /**
     * Must be set before getAuthorities is called, because wrapping a null set throws
     * NullPointerException.
     */
    private Set<GrantedAuthority> authorities;
    private byte[] picture;
    private Map<String, Object> payload;

    /**
     * Not public, so code outside the package and its subclasses obtains instances through
     * newBuilder().
     */
    protected BriletixUserDetails() {
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public String getNormalizedUserName() {
        return normalizedUserName;
    }

    public String getEmail() {
        return email;
    }

    public String getNormalizedEmail() {
        return normalizedEmail;
    }

    public boolean isEmailConfirmed() {
        return emailConfirmed;
    }

    /**
     * Returns a read-only view: callers can't change the set through it, yet changes made to the
     * original set by whoever gave it to the builder stay visible.
     */
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return Collections.unmodifiableSet(authorities);
    }

    @Override
    public String getPassword() {
        return password;
    }

    /**
     * Reports normalizedUserName rather than userName, so Spring Security identifies the user by
     * the normalized form.
     */
    @Override
    public String getUsername() {
        return normalizedUserName;
    }

    /**
     * Account expiry, credential expiry and disabling are not modelled here; these three checks
     * always pass.
     */
    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    /**
     * Example: lockoutEnabled true with lockoutEnd one hour ahead gives false, meaning locked. The
     * same end one hour in the past, or lockoutEnabled false, gives true.
     */
    @Override
    public boolean isAccountNonLocked() {
        // Locked only while lockout is enabled and lockoutEnd is still in the future.
        return !(lockoutEnabled && lockoutEnd != null && lockoutEnd.isAfter(OffsetDateTime.now()));
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public String getSecurityStamp() {
        return securityStamp;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isPhoneNumberConfirmed() {
        return phoneNumberConfirmed;
    }

    public boolean isTwoFactorEnabled() {
        return twoFactorEnabled;
    }

    public OffsetDateTime getLockoutEnd() {
        return lockoutEnd;
    }

    public boolean isLockoutEnabled() {
        return lockoutEnabled;
    }

    public int getAccessFailedCount() {
        return accessFailedCount;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this object's
     * picture.
     */
    public byte[] getPicture() {
        return picture;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Each field starts at Java's default (null, false or 0) and keeps it unless its setter is
     * called. Setters may be called in any order and repeatedly; the last call wins.
     */
    public static final class Builder {
        private String name;
        private String userName;
        private String normalizedUserName;
        private String email;
        private String normalizedEmail;
        private boolean emailConfirmed;
        private String password;
        private String securityStamp;
        private String phoneNumber;
        private boolean phoneNumberConfirmed;
        private boolean twoFactorEnabled;
        private OffsetDateTime lockoutEnd;
        private boolean lockoutEnabled;
        private int accessFailedCount;
        private Set<GrantedAuthority> authorities;
        private byte[] picture;
        private Map<String, Object> payload;

        /**
         * Private, so a builder is obtained only through newBuilder().
         */
        private Builder() {
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setNormalizedUserName(String normalizedUserName) {
            this.normalizedUserName = normalizedUserName;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setNormalizedEmail(String normalizedEmail) {
            this.normalizedEmail = normalizedEmail;
            return this;
        }

        public Builder setEmailConfirmed(boolean emailConfirmed) {
            this.emailConfirmed = emailConfirmed;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setSecurityStamp(String securityStamp) {
            this.securityStamp = securityStamp;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setPhoneNumberConfirmed(boolean phoneNumberConfirmed) {
            this.phoneNumberConfirmed = phoneNumberConfirmed;
            return this;
        }

        public Builder setTwoFactorEnabled(boolean twoFactorEnabled) {
            this.twoFactorEnabled = twoFactorEnabled;
            return this;
        }

        public Builder setLockoutEnd(OffsetDateTime lockoutEnd) {
            this.lockoutEnd = lockoutEnd;
            return this;
        }

        public Builder setLockoutEnabled(boolean lockoutEnabled) {
            this.lockoutEnabled = lockoutEnabled;
            return this;
        }

        public Builder setAccessFailedCount(int accessFailedCount) {
            this.accessFailedCount = accessFailedCount;
            return this;
        }

        public Builder setAuthorities(Set<GrantedAuthority> authorities) {
            this.authorities = authorities;
            return this;
        }

        public Builder setPicture(byte[] picture) {
            this.picture = picture;
            return this;
        }

        public Builder setPayload(Map<String, Object> payload) {
            this.payload = payload;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current values. One builder can
         * therefore produce several objects, and these share any set, array or map it holds.
         */
        public BriletixUserDetails build() {
            BriletixUserDetails briletixUserDetails = new BriletixUserDetails();
            briletixUserDetails.twoFactorEnabled = this.twoFactorEnabled;
            briletixUserDetails.normalizedEmail = this.normalizedEmail;
            briletixUserDetails.password = this.password;
            briletixUserDetails.securityStamp = this.securityStamp;
            briletixUserDetails.phoneNumberConfirmed = this.phoneNumberConfirmed;
            briletixUserDetails.phoneNumber = this.phoneNumber;
            briletixUserDetails.lockoutEnabled = this.lockoutEnabled;
            briletixUserDetails.emailConfirmed = this.emailConfirmed;
            briletixUserDetails.name = this.name;
            briletixUserDetails.accessFailedCount = this.accessFailedCount;
            briletixUserDetails.lockoutEnd = this.lockoutEnd;
            briletixUserDetails.userName = this.userName;
            briletixUserDetails.authorities = this.authorities;
            briletixUserDetails.normalizedUserName = this.normalizedUserName;
            briletixUserDetails.email = this.email;
            briletixUserDetails.picture = this.picture;
            briletixUserDetails.payload = this.payload;
            return briletixUserDetails;
        }
    }
}
