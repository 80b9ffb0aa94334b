/*
 * EclipseLink descriptor listener that encodes passwords just before an insert or update is
 * written. For each ValidPassword annotation on the entity class, it encodes the password and
 * prepends it to the comma-separated history, which is cut to three entries. It writes those
 * values into the outgoing row, dropping any column that equals the original object's value. It
 * then invalidates the cached entity, so the next read comes from the database.
 */
package briletix.framework.persistence;

import briletix.framework.BriletixFrameworkException;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.persistence.descriptors.DescriptorEvent;
import org.eclipse.persistence.descriptors.DescriptorEventAdapter;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.sessions.DataRecord;

public class PasswordEncoderListener extends DescriptorEventAdapter {

  @Override
  public void aboutToInsert(DescriptorEvent event) {
    super.aboutToInsert(event);

    hashPassword(event);
  }

  @Override
  public void aboutToUpdate(DescriptorEvent event) {
    super.aboutToUpdate(event);

    hashPassword(event);
  }

  /**
   * The result is cast unchecked; callers assign it to String, so a property of another type fails
   * with ClassCastException at the assignment.
   */
  private <T> T getProperty(final Object bean, final String name) {
    try {
      return (T) PropertyUtils.getProperty(bean, name);
    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      throw new BriletixFrameworkException(String.format("Error getting %s property value", name), e);
    }
  }

  private void hashPassword(DescriptorEvent event) {
    // getAnnotationsByType also reads annotations packed in a container, so each declared password
    // pair is handled in turn.
    for (final ValidPassword validPassword : event.getObject().getClass().getAnnotationsByType(ValidPassword.class)) {
      hashPassword(event, validPassword.passwordProperty(), validPassword.passwordHistoryProperty());
    }
  }

  private DatabaseField getDatabaseField(DescriptorEvent event, final String attributeName) {
    final DatabaseMapping databaseMapping = event.getDescriptor().getMappingForAttributeName(attributeName);

    return databaseMapping == null ? null : databaseMapping.getField();
  }

  private void hashPassword(DescriptorEvent event, final String passwordProperty, final String passwordHistoryProperty) {
    // The source is the object being written and the original is EclipseLink's copy used for
    // comparison. Row values that equal the original are left out of the write.
    final Object sourceBean = event.getSource();
    final Object originalBean = event.getOriginalObject();

    final String sourcePassword = getProperty(sourceBean, passwordProperty);
    final String sourcePasswordHistory = getProperty(sourceBean, passwordHistoryProperty);

    final String originalPassword = getProperty(originalBean, passwordProperty);
    final String originalPasswordHistory = getProperty(originalBean, passwordHistoryProperty);

    // With no password there is nothing to encode, and the row is left unchanged.
    if (sourcePassword == null) {
      return;
    }

    // A null field means the attribute has no mapping, and that column is then never touched.
    final DatabaseField passwordField    = getDatabaseField(event, passwordProperty);
    final DatabaseField passwordHistoryField = getDatabaseField(event, passwordHistoryProperty);

    // Already-encoded values are kept as they are, so saving an entity twice does not encode the
    // hash again.
    final String encodedPassword = PasswordEncoder.getPasswordEncoder().isEncoded(sourcePassword)
        ? sourcePassword
        : PasswordEncoder.getPasswordEncoder().encode(sourcePassword);

    final String encodedPasswordHistory;

    // The check is a substring test on the joined string. Example: history "h1,h2" with new hash
    // "h3" becomes "h3,h1,h2", while new hash "h1" keeps "h1,h2".
    if (sourcePasswordHistory != null && sourcePasswordHistory.contains(encodedPassword)) {
      encodedPasswordHistory = sourcePasswordHistory;
    } else {
      encodedPasswordHistory = StringUtils.isBlank(sourcePasswordHistory)
          ? encodedPassword
          : encodedPassword + "," + sourcePasswordHistory;
    }

    final DataRecord record = event.getRecord();

    if (passwordField != null) {
      // Removing the field leaves that column out of the written row when the value is already
      // stored.
      if (StringUtils.equals(originalPassword, encodedPassword)) {
        record.remove(passwordField);
      } else {
        record.put(passwordField, encodedPassword);
      }
    }

    if (passwordHistoryField != null) {
      if (StringUtils.equals(originalPasswordHistory, encodedPasswordHistory)) {
        record.remove(passwordHistoryField);
      } else {
        // Only the newest three entries are written. Example: "h4,h3,h1,h2" is stored as
        // "h4,h3,h1".
        final String truncatedPasswordHistory = List.of(encodedPasswordHistory.split(","))
            .stream()
            .limit(3)
            .collect(Collectors.joining(","));

        record.put(passwordHistoryField, truncatedPasswordHistory);
      }
    }

    final AbstractSession rootSession = event.getSession().getRootSession(event.getQuery());
    final Object primaryKey = event.getSession().getId(sourceBean);
    final Class<?> beanClass = sourceBean.getClass();

    // The row now differs from the cached object, which still holds the unencoded value, so the
    // shared cache entry is invalidated.
    rootSession.getIdentityMapAccessor().invalidateObject(primaryKey, beanClass);
  }
}
