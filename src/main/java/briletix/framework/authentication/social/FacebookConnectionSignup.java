/*
 * Builds the local user id for a social sign-in that has no linked account, by joining the
 * connection key's provider id and provider user id with a colon.
 */
package briletix.framework.authentication.social;

import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionSignUp;
import org.springframework.stereotype.Service;

@Service
public class FacebookConnectionSignup implements ConnectionSignUp {

	@Override
	public String execute(Connection<?> connection) {
		// For example, provider id "facebook" and provider user id "42" yield "facebook:42".
		return connection.getKey().getProviderId() + ":" + connection.getKey().getProviderUserId();
	}
	
}
