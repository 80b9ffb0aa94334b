/*
 * Builds the briletix persistence unit directly through JPA's Persistence bootstrap on the Spring
 * data source, and checks that its schema and data were made by loading the Public role and its
 * single securable, PublicAuthentication.
 */
package briletix.framework.jpa;

import static org.assertj.core.api.Assertions.assertThat;

import briletix.framework.api.Role;
import briletix.framework.api.Securable;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.util.Map;

import javax.sql.DataSource;

import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The user store's unit is created through the project's provider, initializer and
 * metadata source, whose overrides make the schema and load its data.
 */
@SpringBootTest
class PersistenceUnitTest {

  @Autowired
  private DataSource dataSource;

  @Test
  void unitIsCreatedWithTheOverrides() {
    // NON_JTA_DATASOURCE hands the unit the test's data source, so it reads the database Spring
    // set up.
    EntityManagerFactory factory = Persistence.createEntityManagerFactory("briletix",
        Map.of(PersistenceUnitProperties.NON_JTA_DATASOURCE, dataSource));
    try {
      EntityManager entityManager = factory.createEntityManager();
      assertThat(entityManager.find(Role.class, "Public").getSecurables()).extracting(Securable::getName)
          .containsExactly("PublicAuthentication");
      entityManager.close();
    } finally {
      // Closed in finally so a failed assertion still releases the factory.
      factory.close();
    }
  }
}
