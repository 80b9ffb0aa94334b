/*
 * Signs a user in through an external sign-on service in two steps. A POST redirects the browser
 * to that service with this endpoint's URL as the return address. The GET expects that return with
 * a _ctk parameter: it validates the token and reads the user's email and names from the service.
 * It then signs the user in, either into the HTTP session when an AuthenticationConfigurer bean
 * exists, or through AuthenticationController, whose issued token is handed to the client in the
 * redirect. Both steps throw unless SocialConfig reports the "briletix" provider enabled.
 */
package briletix.framework.authentication.social;

import br.com.techne.briletix.acesso.AcessoService;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cronapi.CronapiConfigurator;
import cronapi.ErrorResponse;

import briletix.framework.authentication.normal.AuthenticationConfigurer;
import briletix.framework.authentication.token.AuthenticationController;
import briletix.framework.authentication.token.AuthenticationResponse;
import briletix.framework.i18n.Messages;

import java.net.URLEncoder;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mobile.device.DeviceResolver;
import org.springframework.mobile.device.LiteDeviceResolver;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/signin/briletix")
public class BriletixSign {

    /**
     * Base address of the sign-on service, used both for the service client and as the POST
     * redirect target.
     */
    public static final String HTTPS_ACESSO_BRILETIX_IO = "https://signon.service.example";
    /**
     * Spring injects proxies that resolve to the request and response of the current call.
     */
    @Autowired
    private HttpServletRequest request;
    @Autowired
    private HttpServletResponse response;

    /**
     * Both beans are optional. The GET uses the configurer when present and otherwise calls the
     * controller, so at least one of them must exist.
     */
    @Autowired(required = false)
    private AuthenticationConfigurer authenticationConfigurer;

    @Autowired(required = false)
    private AuthenticationController authenticationController;

    /**
     * Turns any exception from these endpoints, including the notAllowed check, into a 500
     * carrying an ErrorResponse body.
     */
    @ExceptionHandler(Throwable.class)
    @ResponseBody
    ResponseEntity<ErrorResponse> handleControllerException(HttpServletRequest req, Throwable ex) {
        ErrorResponse errorResponse = new ErrorResponse(
                HttpStatus.INTERNAL_SERVER_ERROR.value(), ex, req.getMethod());
        return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(method = RequestMethod.GET)
    public void get(@RequestParam(name = "_ctk") String ctk) throws Exception {
        if (!SocialConfig.isEnabled("briletix"))
            throw new Exception(Messages.getString("notAllowed"));
        AcessoService acesso = new AcessoService(HTTPS_ACESSO_BRILETIX_IO, "", "");

        acesso.validaToken(ctk);

        String json = acesso.getUserInfo(ctk);


        Gson gson = new Gson();
        // A missing email, given_name or family_name makes get return null and the chained call
        // throw, which ends as a 500.
        JsonElement elem = gson.fromJson(json, JsonElement.class);
        String email = elem.getAsJsonObject().get("email").getAsString();
        String name = elem.getAsJsonObject().get("given_name").getAsString();
        String lastname = elem.getAsJsonObject().get("family_name").getAsString();


        JsonObject details = new JsonObject();
        // Trimming removes the space left when one name part is empty; for example, "Ana" and ""
        // give "Ana".
        details.addProperty("name", (name + " " + lastname).trim());
        UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(email, "briletix", Arrays.asList(new SimpleGrantedAuthority("#OAUTH#")));
        auth.setDetails(details);

        String redirect = request.getContextPath() + "/#/connected";
        // Session mode: the authenticated result goes into the security context and the email into
        // the session under "#OAUTH#USER". A failure storing the attribute is printed and the
        // redirect still happens.
        if(authenticationConfigurer != null) {
            Authentication authentication = authenticationConfigurer.authenticate(auth);
            SecurityContextHolder.getContext().setAuthentication(authentication);

            try {
                request.getSession().setAttribute("#OAUTH#USER", email);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Token mode: the controller's token is appended to the redirect, for example
            // contextPath + "/#/connected?_ctk=" + token. A response without a body would make
            // getBody() null and throw.
            DeviceResolver deviceResolver = new LiteDeviceResolver();
            ResponseEntity<AuthenticationResponse> authenticationRequest = authenticationController.auth(
                    email,
                    "briletix",
                    deviceResolver.resolveDevice(request),
                    "briletix",
                    null,
                    details,
                    request,
                    response);
            redirect = request.getContextPath() + "/#/connected?_ctk=" + authenticationRequest.getBody().getToken();
        }
        response.sendRedirect(redirect);
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(method = RequestMethod.POST)
    public void post() throws Exception {
        if (!SocialConfig.isEnabled("briletix"))
            throw new Exception(Messages.getString("notAllowed"));
        // The return address is URL-encoded with the configured encoding so it survives as a
        // single query value inside the service's address.
        response.sendRedirect(HTTPS_ACESSO_BRILETIX_IO + "/#/?redirect_url=" + URLEncoder.encode(request.getRequestURL().toString(), CronapiConfigurator.ENCODING));
    }
}
