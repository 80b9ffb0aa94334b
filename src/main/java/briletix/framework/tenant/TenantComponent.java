/*
 * Declares a single callback that receives the authentication tenant.
 */
package briletix.framework.tenant;

public interface TenantComponent {
  void authenticationTenant(String tenant);
}
