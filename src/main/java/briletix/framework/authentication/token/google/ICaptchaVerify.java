/*
 * Declares checking a captcha response against its request, plus accessors for the secret and URL.
 */
package briletix.framework.authentication.token.google;

import jakarta.servlet.http.HttpServletRequest;

public interface ICaptchaVerify {
	boolean processRequest(String gRecaptchaResponse, HttpServletRequest request) throws Exception;		
	
	String getCaptchaSecret();	
	
	String getUrl();
}
