package briletix.framework.jpa;

import java.util.Map;

import org.eclipse.persistence.internal.jpa.deployment.JPAInitializer;
import org.eclipse.persistence.jpa.PersistenceProvider;

/**
 * Same as EclipseLink's provider, except initialization goes through BriletixJPAInitializer with
 * this unit's class loader.
 */
public class BriletixPersistenceProvider extends PersistenceProvider {

  @Override
  public JPAInitializer getInitializer(String emName, Map m) {
    ClassLoader classLoader = getClassLoader(emName, m);

    return new BriletixJPAInitializer(classLoader);
  }
}
