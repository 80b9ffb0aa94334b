/*
 * Listens to Spring Security authentication events and writes one audit record for each success or
 * failure through the audit log manager from HistoryListener. A success record carries the granted
 * authorities joined by commas. A failure record carries a reason chosen from the exception type,
 * or else the exception message. Each record is inserted between a begin and a commit on the audit
 * entity class. Nothing is written when no audit log manager exists, and exceptions while writing
 * are logged but not rethrown.
 */
package briletix.framework.security;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import cronapi.AppConfig;
import cronapi.RestClient;
import cronapi.Var;
import cronapi.database.DatabaseQueryManager;
import cronapi.database.HistoryListener;
import cronapi.database.TransactionManager;

import briletix.framework.LockedUserException;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.event.AbstractAuthenticationEvent;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

@Component
public class SecurityAuditListener implements ApplicationListener<AbstractAuthenticationEvent> {
    /**
     * Appended to "app.authorization." to form the record type, e.g. "app.authorization.Fail".
     */
    private static final String AUTHENTICATION_TYPE_SUCCESS = "Success";
    private static final String AUTHENTICATION_TYPE_FAIL = "Fail";
    private static final String AUTHENTICATION_COMMAND = "auth";
    private static final String AUTHENTICATION_PARAMETER_REASON = "Reason";
    private static final String AUTHENTICATION_PARAMETER_ROLES = "Roles";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void onApplicationEvent(AbstractAuthenticationEvent event) {
        // On failure this is the name that was attempted, whether or not such a user exists.
        String username = event.getAuthentication().getName();

        if (event instanceof AuthenticationSuccessEvent) {
            AuthenticationSuccessEvent successEvent = (AuthenticationSuccessEvent) event;
            // Authorities ROLE_A and ROLE_B give "ROLE_A,ROLE_B"; no authorities give "".
            String roles = successEvent.getAuthentication().getAuthorities().stream()
                    .map(Object::toString)
                    .collect(Collectors.joining(","));
            // Params are always a label followed by its value.
            doLogAuthOperation(AUTHENTICATION_TYPE_SUCCESS, username, Arrays.asList(AUTHENTICATION_PARAMETER_ROLES, roles));
        } else if (event instanceof AbstractAuthenticationFailureEvent) {
            AbstractAuthenticationFailureEvent failureEvent = (AbstractAuthenticationFailureEvent) event;
            // The checks run in order and the first matching exception type sets the reason.
            if (failureEvent.getException() instanceof UsernameNotFoundException) {
                doLogAuthOperation(AUTHENTICATION_TYPE_FAIL, username, Arrays.asList(AUTHENTICATION_PARAMETER_REASON, "UserNotFound"));
            } else if (failureEvent.getException() instanceof BadCredentialsException) {
                doLogAuthOperation(AUTHENTICATION_TYPE_FAIL, username, Arrays.asList(AUTHENTICATION_PARAMETER_REASON, "UserOrPassordInvalids"));
            } else if (failureEvent.getException() instanceof LockedUserException) {
                doLogAuthOperation(AUTHENTICATION_TYPE_FAIL, username, Arrays.asList(AUTHENTICATION_PARAMETER_REASON, "UserLocked"));
            } else {
                // Any other failure records the raw exception message as the reason.
                doLogAuthOperation(AUTHENTICATION_TYPE_FAIL, username, Arrays.asList(AUTHENTICATION_PARAMETER_REASON, failureEvent.getException().getMessage()));
            }
        } else {
            // Other event types, such as InteractiveAuthenticationSuccessEvent, which does not
            // extend AuthenticationSuccessEvent, are only warned about and never audited.
            logger.warn("Unknown event type: {}", event.getClass().getName());
        }
    }

    private void doLogAuthOperation(String type, String user, List<String> params) {
        try {
            // A null manager means auditing is off, so the event is skipped silently.
            DatabaseQueryManager logManager = HistoryListener.getAuditLogManager();
            if (logManager != null) {
                // The entity class name is loaded so the transaction is opened on that entity's
                // class.
                String className = logManager.getEntity();
                Class<?> entityClass = Class.forName(className);
                // An exception after begin skips the commit and goes straight to the catch.
                TransactionManager.begin(entityClass);
                JsonObject json = new JsonObject();
                JsonArray arrayParams = new JsonArray();
                // Result: {"parameters":["Roles","ROLE_A,ROLE_B"]}, stored as a string in
                // objectData.
                json.add("parameters", arrayParams);
                for (String p : params) {
                    arrayParams.add(p);
                }

                Var auditLog = new Var(new LinkedHashMap<>());
                auditLog.set("type", "app.authorization." + type);
                auditLog.set("command", AUTHENTICATION_COMMAND);
                auditLog.set("category", "Authorization");
                auditLog.set("date", new Date());
                auditLog.set("objectData", json.toString());
                auditLog.set("user", user);
                // Host and agent come from the RestClient of the current request context.
                auditLog.set("host", RestClient.getRestClient().getHost());
                auditLog.set("agent", RestClient.getRestClient().getAgent());
                auditLog.set("server", HistoryListener.CURRENT_IP);
                auditLog.set("affectedFields", null);
                auditLog.set("application", AppConfig.guid());

                logManager.insert(auditLog);
                TransactionManager.commit(entityClass);
            }
        } catch (Exception e) {
            // Only the message is logged, not the stack trace.
            logger.error("Error on logging: {}", e.getMessage());
        }
    }
}
