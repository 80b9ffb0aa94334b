/*
 * Gives Spring Security its users. When an onAuthenticate event is registered, users come from
 * that event. Otherwise they come from ApiManager. In both cases, authorities are read from
 * GrantedAuthorityRepository by username. The submitted password reaches the event through a
 * static per-thread holder, which must be set on the same thread before loadUserByUsername runs.
 * In the stored-user path, only the lock state from ApiManager varies among the account flags.
 * Creating a user works only for a new name given as BriletixUserDetails. Update, delete and
 * password change throw UnsupportedOperationException.
 */
package briletix.framework.security;

import cronapi.Var;

import briletix.framework.api.ApiManager;
import briletix.framework.api.EventsManager;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.apachecommons.CommonsLog;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.provisioning.UserDetailsManager;
import org.springframework.stereotype.Component;

@CommonsLog
@Component
@RequiredArgsConstructor
public class ApiUserDetailsManager implements UserDetailsManager {
    /**
     * Used by both paths of loadUserByUsername to fetch authorities by username.
     */
    private final GrantedAuthorityRepository grantedAuthorityRepository;
    /**
     * Holds, per thread, the password submitted for the login in progress. It is passed to the
     * onAuthenticate event and returned as that user's password (empty once it is dropped). This
     * class only sets it and never removes it.
     */
    private static final ThreadLocal<String> currentPassword = new ThreadLocal<>();

    /**
     * The holder is static, so a value set here is seen by every instance of this class on the
     * same thread.
     */
    public void setCurrentPassword(String password) {
        currentPassword.set(password);
    }

    public String getCurrentPassword() {
        return currentPassword.get();
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // When an onAuthenticate event exists, it replaces the stored-user lookup. At login, while
        // the submitted password is held, the event alone decides; a later reload by name (the
        // password already dropped) does not run it again. The result has every account flag set
        // to true.
        if (EventsManager.hasEvent("onAuthenticate")) {
            String password = getCurrentPassword();
            // With no held password the result is simply true, so the checks below pass without
            // running the event.
            Var userResult = password == null ? Var.valueOf(true) : EventsManager.executeEventOnTransaction("onAuthenticate",
                    Var.valueOf("username", username),
                    Var.valueOf("password", password));

            // A null or empty result rejects, and so does a BOOLEAN false; any other non-empty
            // value, for example true or an object, accepts the login.
            if (userResult == null || userResult.isEmptyOrNull()) {
                throw new UsernameNotFoundException("Error loading user " + username);
            } else if (userResult.getType() == Var.Type.BOOLEAN && !userResult.getObjectAsBoolean()) {
                throw new UsernameNotFoundException("Error loading user " + username);
            }

            List<SimpleGrantedAuthority> authorities = grantedAuthorityRepository.findAll(username);
            // The held password, or "" when none is held, is returned as the user's password.
            return new org.springframework.security.core.userdetails.User(username, password == null ? "" : password, true, true, true, true, authorities);
        }

        // Throws UsernameNotFoundException both for a missing user and for a failed lookup.
        briletix.framework.api.User apiManagerUser = loadApiUser(username);
        String password = apiManagerUser.getPassword();
        boolean enabled = true;
        boolean accountNonExpired = true;
        boolean credentialsNonExpired = true;
        // The only flag taken from stored data; the other three are fixed at true.
        boolean accountNonLocked = !ApiManager.isUserLocked(apiManagerUser);
        List<SimpleGrantedAuthority> authorities = grantedAuthorityRepository.findAll(username);
        return new org.springframework.security.core.userdetails.User(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
    }

    private briletix.framework.api.User loadApiUser(String username)
            throws UsernameNotFoundException {
        // Called outside the try, so exceptions from byUser reach the caller unconverted; only
        // getUser failures become UsernameNotFoundException.
        ApiManager apiManager = ApiManager.byUser(username);

        try {
            briletix.framework.api.User apiManagerUser = apiManager.getUser();

            if (apiManagerUser == null) {
                log.debug("ApiManager returned no results for user '" + username + "'");
                throw new UsernameNotFoundException("Username " + username + " not found");
            } else {
                return apiManagerUser;
            }
        } catch (Exception e) {
            // This also catches the "not found" exception thrown above, so callers see "Error
            // loading user", with the "not found" one as the cause.
            throw new UsernameNotFoundException("Error loading user " + username, e);
        }
    }

    @Override
    public void createUser(UserDetails user) {
        // The existence check comes before the type check, so a duplicate name is reported even
        // for other UserDetails types.
        if (userExists(user.getUsername())) {
            throw new IllegalArgumentException("User already exists: " + user.getUsername());
        }

        if (user instanceof BriletixUserDetails) {
            BriletixUserDetails briletixUser = (BriletixUserDetails) user;
            ApiManager apiManager = ApiManager.byUser(user.getUsername());
            apiManager.createUser(briletixUser);
        } else {
            throw new IllegalArgumentException("Only BriletixUserDetails is supported");
        }
    }

    @Override
    public void updateUser(UserDetails user) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deleteUser(String username) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void changePassword(String oldPassword, String newPassword) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    @SneakyThrows
    public boolean userExists(String username) {
        ApiManager apiManager = ApiManager.byUser(username);

        // True as soon as a record is found; the password and lock state are not checked.
        return apiManager.getUser() != null;
    }
}
