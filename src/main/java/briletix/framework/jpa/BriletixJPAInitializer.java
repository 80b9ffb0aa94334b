package briletix.framework.jpa;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.eclipse.persistence.exceptions.PersistenceUnitLoadingException;
import org.eclipse.persistence.internal.jpa.deployment.JavaSECMPInitializer;
import org.eclipse.persistence.internal.jpa.deployment.PersistenceUnitProcessor;
import org.eclipse.persistence.internal.jpa.deployment.SEPersistenceUnitInfo;
import org.eclipse.persistence.jpa.Archive;

/**
 * EclipseLink's Java SE initializer, accepting units whose provider is BriletixPersistenceProvider.
 */
public class BriletixJPAInitializer extends JavaSECMPInitializer {

  private static final String DESCRIPTOR = "META-INF/persistence.xml";

  public BriletixJPAInitializer(ClassLoader classLoader) {
    super(classLoader);
  }

  @Override
  public boolean isPersistenceProviderSupported(String providerClassName) {
    return BriletixPersistenceProvider.class.getName().equals(providerClassName)
        || super.isPersistenceProviderSupported(providerClassName);
  }

  /**
   * A unit's root is the folder that holds its META-INF/persistence.xml. EclipseLink's own search
   * refuses the WEB-INF/classes of an executable war, which Spring Boot serves as a nested archive.
   */
  @Override
  protected SEPersistenceUnitInfo findPersistenceUnitInfoInArchives(String puName, Map properties) {
    try {
      for (URL descriptor : Collections.list(initializationClassloader.getResources(DESCRIPTOR))) {
        String descriptorUrl = descriptor.toString();
        URL root = new URL(descriptorUrl.substring(0, descriptorUrl.length() - DESCRIPTOR.length()));
        Archive archive = PersistenceUnitProcessor.getArchiveFactory(initializationClassloader, properties)
            .createArchive(root, DESCRIPTOR, properties);
        try {
          SEPersistenceUnitInfo persistenceUnitInfo = findPersistenceUnitInfoInArchive(puName, archive, properties);
          if (persistenceUnitInfo != null) {
            return persistenceUnitInfo;
          }
        } finally {
          archive.close();
        }
      }
      return null;
    } catch (IOException | URISyntaxException e) {
      throw PersistenceUnitLoadingException.exceptionSearchingForPersistenceResources(initializationClassloader, e);
    }
  }

  /**
   * The schema comes from the entities: missing tables and columns are created in the unit's
   * database when it is deployed, then the data that every application needs is loaded.
   */
  public static Map<String, Object> getPropertyOverrides(Map<String, Object> persistenceUnitProperties) {
    return Map.of(
        PersistenceUnitProperties.SCHEMA_GENERATION_DATABASE_ACTION, PersistenceUnitProperties.CREATE_OR_EXTEND,
        PersistenceUnitProperties.SCHEMA_GENERATION_SQL_LOAD_SCRIPT_SOURCE, "META-INF/briletix-data.sql");
  }
}
