package briletix.framework.api;

import cronapi.Var;
import cronapi.util.Operations;

import briletix.framework.BriletixFrameworkException;
import briletix.framework.core.BriletixConfiguration;
import briletix.framework.core.model.AppConfiguration;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs the blockly functions that the settings file names for the application's events.
 */
public class EventsManager {

  private static String getEvent(String name) {
    return AppConfiguration.getInstance().getEvents().get(name);
  }

  public static boolean hasEvent(String name) {
    return StringUtils.isNotBlank(getEvent(name));
  }

  /**
   * Calls the event's blockly function in a transaction and returns its result.
   */
  public static Var executeEventOnTransaction(String name, Var... params) {
    var transactionManager = (PlatformTransactionManager) BriletixConfiguration.getBean(PlatformTransactionManager.class);
    return new TransactionTemplate(transactionManager).execute(status -> {
      try {
        return Operations.callBlockly(Var.valueOf(getEvent(name)), params);
      } catch (Exception e) {
        throw new BriletixFrameworkException("Error running event " + name, e);
      }
    });
  }
}
