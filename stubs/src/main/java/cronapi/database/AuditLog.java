/*
 * Stand-in for the application's audit log entity, which the maker's runtime library names. Its
 * rows live in the table AUDIT_LOG that HistoryListener creates.
 */
package cronapi.database;

public final class AuditLog {
}
