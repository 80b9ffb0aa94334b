/*
 * Bridges social sign-in providers to the application's token login. Three GET endpoints return
 * small HTML pages that auto-submit a POST to /signin/{provider} with a scope, so a plain link can
 * start the POST-based sign-in. The SSO endpoint lets an API client that already holds a provider
 * access token log in. It checks the apiAuth switch, then checks the client id and secret against
 * those in the provider's connection factory, then fetches the profile with the token. It passes
 * the email, provider and details to AuthenticationController and returns that response. Any
 * exception is logged and answered with a 500 ErrorResponse.
 */
package briletix.framework.authentication.social;

import com.google.gson.JsonObject;

import cronapi.ErrorResponse;
import cronapi.RestClient;
import cronapi.util.ReflectionUtils;

import briletix.framework.authentication.token.AuthenticationController;
import briletix.framework.authentication.token.AuthenticationResponse;
import briletix.framework.i18n.Messages;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mobile.device.LiteDeviceResolver;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionData;
import org.springframework.social.connect.ConnectionFactoryLocator;
import org.springframework.social.connect.UserProfile;
import org.springframework.social.connect.UserProfileBuilder;
import org.springframework.social.connect.support.OAuth2ConnectionFactory;
import org.springframework.social.facebook.api.User;
import org.springframework.social.facebook.api.impl.FacebookTemplate;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SocialRESTAdapter {

	private static final Logger logger = LoggerFactory.getLogger(SocialRESTAdapter.class);

	@Autowired
	private ConnectionFactoryLocator connectionFactoryLocator;

	@Autowired
	private AuthenticationController authenticationController;

	@Autowired
	private HttpServletRequest servletRequest;

	@Autowired
	private HttpServletResponse servletResponse;

	/**
	 * Logs every exception with its stack trace before mapping it to a 500, including the Not
	 * Authorized failures of the SSO endpoint.
	 */
	@ExceptionHandler(Throwable.class)
	@ResponseBody
	ResponseEntity<ErrorResponse> handleControllerException(HttpServletRequest req, Throwable ex) {
		logger.error(ex.getMessage(), ex);
		ErrorResponse errorResponse = new ErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR.value(), ex, req.getMethod());
		return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
	}

	/**
	 * The form posts to /signin/facebook without the trailing slash, so this page and the POST
	 * target are separate mappings; the scope requests email and public profile.
	 */
	@RequestMapping(value = "/signin/facebook/", method = RequestMethod.GET)
	@ResponseBody
	public String postFacebook() {
		return  "<body onload='document.facebook.submit()'>" +
				"<form action='/signin/facebook' method='POST' name='facebook'>" +
				"<input type='hidden' name='scope' value='email,public_profile'>" +
				"</form>" +
				"</body>";
	}

	@RequestMapping(value = "/signin/github/", method = RequestMethod.GET)
	@ResponseBody
	public String postGithub() {
		return  "<body onload='document.github.submit()'>" +
				"<form action='/signin/github' method='POST' name='github'>" +
				"<input type='hidden' name='scope' value='email,public_profile'>" +
				"</form>" +
				"</body>";
	}

	@RequestMapping(value = "/signin/google/", method = RequestMethod.GET)
	@ResponseBody
	public String postGoogle() {
		// Unlike the other two pages, Google's scope asks only for email.
		return  "<body onload='document.google.submit()'>" +
				"<form action='/signin/google' method='POST' name='google'>" +
				"<input type='hidden' name='scope' value='email'>" +
				"</form>" +
				"</body>";
	}

	@RequestMapping(value = "/auth/{providerId}/sso", method = RequestMethod.POST)
	public ResponseEntity<AuthenticationResponse> oauth2Callback(
			@PathVariable String providerId,
			@RequestParam(name = "client_id") String client_id,
			@RequestParam(name = "client_secret") String client_secret,
			@RequestParam(name = "access_token") String access_token) throws AuthenticationException {
		// Any value other than "true", including an absent property, rejects the call.
		if(!SocialConfig.getProperties().getProperty("apiAuth", "").equals("true"))
			throw new AuthenticationServiceException(Messages.getString("AuthError", "Not Authorized"));

		// The provider must have an OAuth2 connection factory; any other factory type fails this
		// cast.
		OAuth2ConnectionFactory<?> connectionFactory = (OAuth2ConnectionFactory<?>) connectionFactoryLocator.getConnectionFactory(providerId);

		Object providerClientId = ReflectionUtils.getField(connectionFactory.getOAuthOperations(), "clientId");
		Object providerClientSecret = ReflectionUtils.getField(connectionFactory.getOAuthOperations(), "clientSecret");

		// Both values must match the request exactly, using case-sensitive equals; a single
		// mismatch ends in AuthenticationServiceException.
		if(providerClientId.equals(client_id) && providerClientSecret.equals(client_secret)) {
			String profileImage;
			UserProfile userProfile;

			// Facebook's profile is read directly through FacebookTemplate and no image is taken;
			// other providers go through a generic connection built from the token.
			if(providerId.equals("facebook")) {
				FacebookTemplate facebook = new FacebookTemplate(access_token);
				User profile = facebook.userOperations().getUserProfile();
				profileImage = null;
				userProfile = new UserProfileBuilder().
						setId(profile.getId()).
						setName(profile.getName()).
						setFirstName(profile.getFirstName()).
						setLastName(profile.getLastName()).
						setEmail(profile.getEmail()).
						build();
			}
			else {
				// Only the provider id and access token are filled in; Long.MAX_VALUE as the
				// expiry time keeps the connection from ever counting as expired.
				ConnectionData data = new ConnectionData(providerId, null, null, null, null, access_token, null, null, Long.MAX_VALUE);
				Connection<?> connection = connectionFactory.createConnection(data);
				profileImage = connection.getImageUrl();
				userProfile = connection.fetchUserProfile();
			}

			String email = userProfile.getEmail();

			// A profile without an email signs in under its username; for example, username "ana"
			// with no email gives the login "ana".
			if(email == null)
				email = userProfile.getUsername();

			JsonObject json = new JsonObject();
			json.addProperty("name", userProfile.getName());
			// For Facebook the image is null, which addProperty records as a JSON null.
			json.addProperty("image", profileImage);

			UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(email, providerId, Collections.singletonList(new SimpleGrantedAuthority("#OAUTH#")));
			auth.setDetails(json);

			// The provider access token is kept on the current request as an attribute, where code
			// handling the same request can read it.
			RestClient.getRestClient().getRequest().setAttribute("BriletixToken:SSOAccessToken", access_token);

			LiteDeviceResolver deviceResolver = new LiteDeviceResolver();
			// LiteDeviceResolver classifies the device from the request headers, and the
			// controller's response, status included, is returned unchanged.
			return authenticationController.auth(
					email,
					providerId,
					deviceResolver.resolveDevice(servletRequest),
					providerId,
					null,
					json,
					servletRequest,
					servletResponse);
		}
		else
			throw new AuthenticationServiceException(Messages.getString("AuthError", "Not Authorized"));
	}
}
