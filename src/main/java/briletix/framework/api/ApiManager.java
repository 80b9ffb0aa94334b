/*
 * Reads and writes users, roles, securables and revoked token ids through JPA. Every query or save
 * opens its own entity manager and short transaction from one static factory, which is bound to
 * the Spring DataSource bean. An instance only carries a login for per-user lookups; lockout,
 * securable and token methods are static. Logins match a user's normalized user name or email, so
 * callers pass them through normalize first. Saves use merge, which inserts a new id and updates
 * an existing one.
 */
package briletix.framework.api;

import cronapi.Var;

import briletix.framework.core.BriletixConfiguration;
import briletix.framework.core.model.AppConfiguration;
import briletix.framework.persistence.PasswordEncoder;
import briletix.framework.security.BriletixUserDetails;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Users, roles and securables in the application's database, through the persistence unit
 * "briletix".
 */
public class ApiManager {

  private static final String PERSISTENCE_UNIT = "briletix";
  /**
   * Five failed attempts in a row trigger a lock of ten minutes, which is 600,000 ms.
   */
  private static final int MAX_FAILED_ATTEMPTS = 5;
  private static final long LOCK_MILLIS = TimeUnit.MINUTES.toMillis(10);
  /**
   * Both columns hold normalized values, so every query that uses this condition binds
   * normalize(login) to :login.
   */
  private static final String USER_BY_LOGIN = "u.normalizedUserName = :login OR u.normalizedEmail = :login";

  /**
   * Shared by all callers and guarded by the synchronized getEntityManagerFactory; the data source
   * field records which bean the factory was built for.
   */
  private static EntityManagerFactory entityManagerFactory;
  private static DataSource entityManagerFactoryDataSource;

  private final String login;
  private final boolean autoSignUp;

  private ApiManager(String login, boolean autoSignUp) {
    this.login = login;
    this.autoSignUp = autoSignUp;
  }

  public static ApiManager byUser(String login) {
    return new ApiManager(login, false);
  }

  /**
   * The password, provider and details are not needed to find the user; with autoSignUp, a user
   * missing for the details given to getUser(BriletixUserDetails) is created.
   */
  public static ApiManager byUserAndPassword(String user, String password, String provider, boolean autoSignUp, BriletixUserDetails details) {
    return new ApiManager(user, autoSignUp);
  }

  /**
   * The unit is bound to the application's data source, and made anew when that changes.
   */
  private static synchronized EntityManagerFactory getEntityManagerFactory() {
    DataSource dataSource = (DataSource) BriletixConfiguration.getBean(DataSource.class);
    // Identity check: a different DataSource bean rebuilds the factory. A DataSource bean must
    // exist, because Map.of throws NullPointerException on a null value.
    if (entityManagerFactory == null || dataSource != entityManagerFactoryDataSource) {
      entityManagerFactory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT,
          Map.of(PersistenceUnitProperties.NON_JTA_DATASOURCE, dataSource));
      entityManagerFactoryDataSource = dataSource;
    }
    return entityManagerFactory;
  }

  /**
   * Commits and returns the result when the work succeeds. On any exception the finally block
   * rolls back the still-active transaction, closes the manager and lets the exception propagate.
   */
  private static <T> T inTransaction(Function<EntityManager, T> work) {
    EntityManager entityManager = getEntityManagerFactory().createEntityManager();
    try {
      entityManager.getTransaction().begin();
      T result = work.apply(entityManager);
      entityManager.getTransaction().commit();
      return result;
    } finally {
      // After a commit the transaction is no longer active, so only the failure path rolls back.
      if (entityManager.getTransaction().isActive()) {
        entityManager.getTransaction().rollback();
      }
      entityManager.close();
    }
  }

  private static <T> List<T> query(String jpql, Class<T> type, String name, Object value) {
    return inTransaction(entityManager -> entityManager.createQuery(jpql, type).setParameter(name, value).getResultList());
  }

  private static User findUser(String login) {
    // With no ORDER BY, if two rows match (one user's name equal to another's email), which one
    // comes first is not defined.
    return query("SELECT u FROM User u WHERE " + USER_BY_LOGIN, User.class, "login", normalize(login))
        .stream().findFirst().orElse(null);
  }

  private static void save(User user) {
    // merge leaves the passed User detached; callers keep their own object and do not get the
    // managed copy.
    inTransaction(entityManager -> entityManager.merge(user));
  }

  /**
   * The user whose normalized user name or email is the login, or null.
   */
  public User getUser() throws Exception {
    return findUser(login);
  }

  public User getUser(BriletixUserDetails details) throws Exception {
    // findUser normalizes again, so this matches whether getUsername is already normalized or not.
    User user = findUser(details.getUsername());
    if (user == null && autoSignUp) {
      createUser(details);
      // Reads the row again after the save, so the caller gets the stored user; null means the
      // save produced no match.
      user = findUser(details.getUsername());
    }
    return user;
  }

  public List<String> getRoles() {
    // An unknown login or a user without roles gives an empty list.
    return query("SELECT r.name FROM User u JOIN u.roles r WHERE " + USER_BY_LOGIN, String.class, "login", normalize(login));
  }

  /**
   * Stores a user signed in through a provider. It has no local password: a random one is stored
   * hashed.
   */
  public void createUser(BriletixUserDetails details) {
    User user = new User();
    // Two getters that differ only in case: getUserName fills the display name and getUsername
    // fills the normalized one.
    user.setUsername(details.getUserName());
    user.setNormalizedUserName(details.getUsername());
    user.setEmail(details.getEmail());
    user.setNormalizedEmail(details.getNormalizedEmail());
    user.setName(details.getName());
    user.setPassword(PasswordEncoder.getPasswordEncoder().encode(
        Objects.requireNonNullElseGet(details.getPassword(), () -> UUID.randomUUID().toString())));
    save(user);
  }

  /**
   * Stores a user from the sign-up fields; the password is checked and hashed on save.
   */
  public static void createUser(Var fields) {
    // A missing key gives null, and Objects.toString(null, null) and normalize keep it null.
    Map<?, ?> values = fields.getObjectAsMap();
    User user = new User();
    user.setUsername(Objects.toString(values.get("username"), null));
    user.setEmail(Objects.toString(values.get("email"), null));
    user.setPassword(Objects.toString(values.get("password"), null));
    user.setName(Objects.toString(values.get("name"), null));
    // The normalized fields come from their own keys, not from username or email, and are
    // normalized again here.
    user.setNormalizedUserName(normalize(Objects.toString(values.get("normalizedUserName"), null)));
    user.setNormalizedEmail(normalize(Objects.toString(values.get("normalizedEmail"), null)));
    save(user);
  }

  /**
   * Sets a new plaintext password; saving checks the rules and stores its hash.
   */
  public void updatePassword(String password) throws Exception {
    // The login must name an existing user; otherwise user is null and setPassword throws
    // NullPointerException.
    User user = getUser();
    user.setPassword(password);
    save(user);
  }

  /**
   * Counts a failed login; the attempt that reaches the limit locks the user for 10 minutes.
   */
  public static void attemptFailed(User user) {
    user.setAccessFailedCount(user.getAccessFailedCount() + 1);
    // Example: a count of 4 becomes 5, which reaches the limit. The count goes back to 0 and the
    // lock ends at now plus ten minutes, so the next failure counts from 1 again.
    if (user.getAccessFailedCount() >= MAX_FAILED_ATTEMPTS) {
      user.setAccessFailedCount(0);
      user.setLockoutEnd(new Date(System.currentTimeMillis() + LOCK_MILLIS));
    }
    save(user);
  }

  public static boolean isUserLocked(User user) {
    // A lock whose end has passed counts as unlocked, even though the fields stay set until
    // unlockUser clears them.
    return user.getLockoutEnd() != null && user.getLockoutEnd().after(new Date());
  }

  public static void unlockUser(User user) {
    // Skips a null user and writes nothing when there is nothing to clear.
    if (user != null && (user.getAccessFailedCount() != 0 || user.getLockoutEnd() != null)) {
      user.setAccessFailedCount(0);
      user.setLockoutEnd(null);
      save(user);
    }
  }

  public static String normalize(String value) {
    return value == null ? null : value.trim().toUpperCase(Locale.ROOT);
  }

  /**
   * The view securables of a role, or the securable of that name, that have URL patterns.
   */
  public static List<Securable> getSecurableViews(String authority) {
    // The authority can name a securable directly or a role that grants it; securables without a
    // pattern are left out.
    return query("SELECT s FROM Securable s WHERE s.pattern IS NOT NULL AND (s.name = :authority OR EXISTS "
        + "(SELECT r FROM Role r JOIN r.securables rs WHERE r.name = :authority AND rs = s))", Securable.class, "authority", authority);
  }

  public static List<Securable> getRoleSecurables(String role) {
    return query("SELECT s FROM Role r JOIN r.securables s WHERE r.name = :role", Securable.class, "role", role);
  }

  public static List<Securable> getPublicSecurables() {
    // The role rows "Public" and "Authenticated" must exist; an unknown role name gives an empty
    // list.
    return getRoleSecurables("Public");
  }

  public static List<Securable> getAuthenticatedSecurables() {
    return getRoleSecurables("Authenticated");
  }

  public static List<Securable> getUserSecurables(String user) {
    // Only securables granted to the user directly, not those that come through the user's roles.
    return query("SELECT s FROM User u JOIN u.securables s WHERE " + USER_BY_LOGIN, Securable.class, "login", normalize(user));
  }

  public static List<GrantedAuthority> getPublicAuthorities() {
    // One authority per public securable, named as the securable.
    return getPublicSecurables().stream()
        .map(securable -> new SimpleGrantedAuthority(securable.getName()))
        .collect(Collectors.toList());
  }

  public static boolean isInvalidatedTokenCacheEnabled() {
    // Reads the settings file anew on each call.
    return AppConfiguration.getInstance().getAuth().getInvalidatedTokenCache();
  }

  /**
   * Ids of the revoked tokens that have not expired yet.
   */
  public static List<String> getInvalidatedTokens() {
    // Strictly greater: a token expiring exactly now is left out. Expired rows stay in the table
    // but are not returned.
    return query("SELECT t.id FROM InvalidatedToken t WHERE t.expiration > :now", String.class, "now", new Date());
  }

  public static void addInvalidatedToken(String id, Date expiration) {
    // merge by id: adding an id that is already stored overwrites its expiration instead of
    // failing.
    inTransaction(entityManager -> entityManager.merge(new InvalidatedToken(id, expiration)));
  }
}
