package briletix.framework;

import briletix.framework.jpa.BriletixJPAInitializer;

import java.util.Map;

import org.eclipse.persistence.jpa.metadata.MetadataSourceAdapter;
import org.eclipse.persistence.logging.SessionLog;

/**
 * EclipseLink asks this adapter for persistence unit property overrides. All of them come from
 * BriletixJPAInitializer, given the unit's current properties.
 */
public class BriletixMetadataSource extends MetadataSourceAdapter {

  @Override
  public Map<String, Object> getPropertyOverrides(Map<String, Object> persistenceUnitProperties, ClassLoader resourceLoader, SessionLog log) {
    return BriletixJPAInitializer.getPropertyOverrides(persistenceUnitProperties);
  }
}
