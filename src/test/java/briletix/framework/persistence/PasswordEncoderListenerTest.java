/*
 * Calls PasswordEncoderListener.aboutToUpdate by hand with an EclipseLink update event built from
 * two User objects, the stored original and the changed copy, and inspects the row the listener
 * leaves. Each test opens a fresh briletix unit on the Spring data source for the session and User
 * descriptor that the query and event need, and closes it afterwards.
 */
package briletix.framework.persistence;

import static org.assertj.core.api.Assertions.assertThat;

import briletix.framework.api.User;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.util.Map;

import javax.sql.DataSource;

import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.descriptors.DescriptorEvent;
import org.eclipse.persistence.descriptors.DescriptorEventManager;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.queries.UpdateObjectQuery;
import org.eclipse.persistence.sessions.DatabaseRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The row that an update of a user writes, as the listener leaves it.
 */
@SpringBootTest
class PasswordEncoderListenerTest {

  /**
   * Encoded once and shared, so original and changed users can hold the very same hash string.
   */
  private static final String OLD_HASH = PasswordEncoder.getPasswordEncoder().encode("Old#12345");

  @Autowired
  private DataSource dataSource;

  private EntityManagerFactory factory;
  private AbstractSession session;
  private ClassDescriptor descriptor;

  @BeforeEach
  void openUnit() {
    factory = Persistence.createEntityManagerFactory("briletix", Map.of(PersistenceUnitProperties.NON_JTA_DATASOURCE, dataSource));
    session = (AbstractSession) JpaHelper.getServerSession(factory);
    descriptor = session.getDescriptor(User.class);
  }

  @AfterEach
  void closeUnit() {
    factory.close();
  }

  private User user(String password, String history) {
    User user = new User();
    user.setPassword(password);
    user.setPasswordHistory(history);
    return user;
  }

  /**
   * Builds an AboutToUpdate event: the query carries the changed user with session and descriptor,
   * the event carries the original, and the row starts empty so anything in it afterwards came
   * from the listener.
   */
  private DatabaseRecord update(User original, User changed) {
    UpdateObjectQuery query = new UpdateObjectQuery(changed);
    query.setSession(session);
    query.setDescriptor(descriptor);
    DescriptorEvent event = new DescriptorEvent(DescriptorEventManager.AboutToUpdateEvent, query);
    event.setOriginalObject(original);
    DatabaseRecord row = new DatabaseRecord();
    event.setRecord(row);
    new PasswordEncoderListener().aboutToUpdate(event);
    return row;
  }

  /**
   * Looks up the column mapped to an attribute, so the checks don't name columns.
   */
  private DatabaseField field(String attribute) {
    return descriptor.getMappingForAttributeName(attribute).getField();
  }

  @Test
  void unchangedPasswordAndHistoryAreLeftOutOfTheRow() {
    // Same password and history on both sides: neither column may appear in the row.
    DatabaseRecord row = update(user(OLD_HASH, OLD_HASH), user(OLD_HASH, OLD_HASH));
    assertThat(row.containsKey(field("password"))).isFalse();
    assertThat(row.containsKey(field("passwordHistory"))).isFalse();
  }
}
