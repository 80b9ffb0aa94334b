/*
 * Carries one user's identity, contact, lockout and role data into Spring Security as a
 * UserDetails. The private Builder is the only way to fill the fields: newBuilder returns it, each
 * setter stores one value, and build copies every value into a new instance. Spring's
 * authentication checks read the status methods. Of those, only isAccountNonLocked can report
 * false, because it compares the lockout fields with the current time. The other getters only hand
 * back the stored values.
 */
package briletix.framework.security;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The class has no setters, so a built instance changes only through the Set, Map or byte array
 * references that build passed to it.
 */
public class BriletixUserDetails implements UserDetails {

  private String name;
  private String userName;
  /**
   * getUsername returns this field, not userName, so Spring Security identifies the principal by
   * the normalized form.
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
  /**
   * This field works together with lockoutEnabled. A lockout end with lockoutEnabled false never
   * locks the account.
   */
  private OffsetDateTime lockoutEnd;
  private boolean lockoutEnabled;
  private int accessFailedCount;
  /**
   * The Set comes from the builder. It must be non-null before getAuthorities is called, because
   * Collections.unmodifiableSet throws NullPointerException on null.
   */
  private Set<GrantedAuthority> authorities;
  private byte[] picture;
  private Map<String, Object> payload;
  private String provider;

  /**
   * This constructor is protected, so outside subclasses the instance is created only through
   * Builder.build.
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
   * The wrapper is a read-only view, not a copy. Callers cannot change the set, but changes to the
   * set given to the builder still show through.
   */
  public Collection<? extends GrantedAuthority> getAuthorities() {
    return Collections.unmodifiableSet(authorities);
  }

  public String getPassword() {
    return password;
  }

  /**
   * Spring uses this value as the principal name. An instance built without setNormalizedUserName
   * therefore reports null here, even if userName is set.
   */
  @Override
  public String getUsername() {
    return this.normalizedUserName;
  }

  /**
   * This, isCredentialsNonExpired and isEnabled always return true, so Spring's status checks can
   * reject the account only because of lockout.
   */
  @Override
  public boolean isAccountNonExpired() {
    return true;
  }

  /**
   * The account counts as locked only if lockout is enabled, an end time is set, and that time is
   * still in the future. For example, lockoutEnabled true and lockoutEnd ten minutes from now
   * means locked; once that moment passes, the same object reports unlocked with no state change.
   */
  @Override
  public boolean isAccountNonLocked() {
    return !(this.lockoutEnabled && this.lockoutEnd != null && this.lockoutEnd.isAfter(OffsetDateTime.now()));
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
   * The stored array is returned as is, so a caller that writes into it changes this object's
   * picture.
   */
  public byte[] getPicture() {
    return picture;
  }

  public String getProvider() {
    return provider;
  }

  public Map<String, Object> getPayload() {
    return payload;
  }

  /**
   * Each call returns a fresh Builder with every field at its Java default: null, false or 0.
   */
  public static Builder newBuilder() { return new Builder(); }

  /**
   * A Builder can be reused. Every build call creates a new instance from the current values, but
   * any Set, Map or array set here is shared with each instance built from it.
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
    private String provider;

    private Builder() {}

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

    public Builder setProvider(String provider) {
      this.provider = provider;
      return this;
    }

    /**
     * Every field is assigned by reference. If the authorities setter was never called, the result
     * has null authorities and getAuthorities will throw.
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
      briletixUserDetails.provider = this.provider;
      return briletixUserDetails;
    }
  }

}
