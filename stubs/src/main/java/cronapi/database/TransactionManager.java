/*
 * Stand-in for the maker's runtime library (cronapi.database.TransactionManager), which cannot be
 * had. begin and commit open and close a transaction of the application's transaction manager on
 * the current thread, one per entity class.
 */
package cronapi.database;

import briletix.framework.core.BriletixConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class TransactionManager {

  private static final ThreadLocal<Map<Class<?>, TransactionStatus>> TRANSACTIONS = ThreadLocal.withInitial(HashMap::new);

  private static PlatformTransactionManager transactionManager() {
    return (PlatformTransactionManager) BriletixConfiguration.getBean(PlatformTransactionManager.class);
  }

  public static void begin(Class<?> entity) {
    TRANSACTIONS.get().put(entity, transactionManager().getTransaction(new DefaultTransactionDefinition()));
  }

  public static void commit(Class<?> entity) {
    TransactionStatus status = TRANSACTIONS.get().remove(entity);
    if (status != null) {
      transactionManager().commit(status);
    }
  }
}
