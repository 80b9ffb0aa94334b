/*
 * Wires SAML 2.0 login into Spring Security. It supplies an HttpSecurity customizer that turns on
 * SAML login, metadata and logout, a relying-party registration repository built from
 * SamlProperties, and an OpenSAML authentication provider with its own response converter. That
 * converter wraps Spring's default converter. It maps the principal's memberOf groups to
 * authorities through GrantedAuthorityRepository, creates a local user on first login, and
 * attaches the stored user details to the authentication. Building the registration repository
 * also adds one login entry per SAML registration to AuthenticationProviders. Outgoing
 * authentication requests are kept in the HTTP session until the response arrives.
 */
package briletix.framework.security;

import briletix.framework.BriletixFrameworkException;
import briletix.framework.api.ApiManager;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.config.Customizer;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.authentication.AbstractSaml2AuthenticationRequest;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml4AuthenticationProvider;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationException;
import org.springframework.security.saml2.provider.service.registration.InMemoryRelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;
import org.springframework.security.saml2.provider.service.registration.Saml2MessageBinding;
import org.springframework.security.saml2.provider.service.web.HttpSessionSaml2AuthenticationRequestRepository;
import org.springframework.security.saml2.provider.service.web.Saml2AuthenticationRequestRepository;
import org.springframework.stereotype.Component;

/**
 * Active only when briletix.security.saml.enabled is "true". Lombok leaves the initialized
 * defaultConverter out of the generated constructor.
 */
@AllArgsConstructor
@ConditionalOnProperty(prefix = "briletix.security.saml", name = "enabled", havingValue = "true")
@Component
public class SamlConfiguration {

    /**
     * Spring's stock converter, which builds the principal and its attributes from the assertion;
     * the custom converter calls it first and then replaces the authorities.
     */
    private final Converter<OpenSaml4AuthenticationProvider.ResponseToken, Saml2Authentication> defaultConverter = OpenSaml4AuthenticationProvider.createDefaultResponseAuthenticationConverter();
    private final SamlProperties properties;
    private final GrantedAuthorityRepository grantedAuthorityRepository;
    private final AuthenticationProviders authenticationProviders;
    private final ApiAuthenticationFailureHandler authenticationFailureHandler;
    private final ApiAuthenticationSuccessHandler authenticationSuccessHandler;
    private final ApiUserDetailsManager userDetailsManager;
    /**
     * Sends SAML login success and failure to the Api handlers; the metadata and logout endpoints
     * keep Spring's defaults.
     */
    @Bean
    public HttpSecurityCustomizer samlCustomizer() {
        return http -> http
                .saml2Login(configurer -> {
                    configurer.failureHandler(authenticationFailureHandler);
                    configurer.successHandler(authenticationSuccessHandler);
                })
                .saml2Metadata(Customizer.withDefaults())
                .saml2Logout(Customizer.withDefaults());
    }

    /**
     * Same provider as Spring's, except that responses go through responseAuthenticationConverter.
     */
    @Bean
    public OpenSaml4AuthenticationProvider samlAuthenticationProvider() {
        var provider = new OpenSaml4AuthenticationProvider();
        provider.setResponseAuthenticationConverter(responseAuthenticationConverter());
        return provider;
    }

    private Converter<OpenSaml4AuthenticationProvider.ResponseToken, ? extends AbstractAuthenticationToken> responseAuthenticationConverter() {
        return responseToken -> {
            // If the default converter yields no authentication, null is passed on unchanged.
            Saml2Authentication defaultAuthentication = defaultConverter.convert(responseToken);
            if (defaultAuthentication == null) {
                return null;
            }

            Object principal = defaultAuthentication.getPrincipal();
            // Only this principal type exposes assertion attributes; any other type fails
            // authentication as internal_validation_error.
            if (principal instanceof Saml2AuthenticatedPrincipal authenticatedPrincipal) {
                // Authorities are resolved from the groups in the "memberOf" attribute
                List<String> memberOfAttribute = authenticatedPrincipal.getAttribute("memberOf");
                final List<String> groups;
                // If memberOf is absent, the group list is empty, so findAll receives [] and the
                // user gets whatever that yields for no groups.
                if (memberOfAttribute != null) {
                    // getAttribute is generic and unchecked, so each value is turned into a string
                    // whatever its runtime type.
                    groups = memberOfAttribute.stream()
                            .map(Object::toString)
                            .toList();
                } else {
                    groups = List.of();
                }

                // Example: memberOf ["admins","staff"] leads to findAll(["admins","staff"]).
                List<SimpleGrantedAuthority> authorities = grantedAuthorityRepository.findAll(groups);
                // The principal and raw SAML response are kept, but the default authorities are
                // replaced by the resolved ones.
                Saml2Authentication result = new Saml2Authentication(authenticatedPrincipal, defaultAuthentication.getSaml2Response(), authorities);
                // On first login a local user is created from this authentication, so its stored
                // authorities are the ones resolved at that moment.
                if (!userDetailsManager.userExists(result.getName())) {
                    BriletixUserDetails userDetails = createBriletixUserDetails(result);
                    userDetailsManager.createUser(userDetails);
                }

                // Stored details are attached for new and existing users alike; the authorities on
                // the token still come from the current groups, not from the stored user.
                result.setDetails(userDetailsManager.loadUserByUsername(result.getName()));
                return result;
            } else {
                throw new Saml2AuthenticationException(new Saml2Error("internal_validation_error", "Invalid principal"));
            }
        };
    }

    /**
     * Runs when the bean is created, which is when the SAML login methods get added to
     * AuthenticationProviders.
     */
    @Bean
    public RelyingPartyRegistrationRepository samlRegistrationRepository() {
        Set<RelyingPartyRegistration> registrations = this.properties.getRegistrations().stream()
                .map(this::getSamlRegistration)
                .collect(Collectors.toSet());

        // /saml2/authenticate/<name> is Spring's endpoint for starting SAML login with that
        // registration id.
        this.properties.getRegistrations().forEach(registration -> authenticationProviders.addMethod(new AuthenticationMethod(
                registration.getName(),
                "/saml2/authenticate/" + registration.getName(),
                registration.getIcon(),
                registration.getDisplayName(),
                "saml"
        )));

        return new InMemoryRelyingPartyRegistrationRepository(registrations);
    }

    /**
     * Loads the signing key and certificate from a classpath keystore of the JVM default type,
     * then reads the identity provider's metadata from metadataUrl to build the registration.
     */
    private RelyingPartyRegistration getSamlRegistration(SamlRegistrationProperties properties) {
        try {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

            try (InputStream is = new ClassPathResource(properties.getKeystoreFile()).getInputStream()) {
                // keystorePass must be set; null fails on toCharArray.
                keystore.load(is, properties.getKeystorePass().toCharArray());
            }
            // getKey returns null for an unknown alias, which falls into the "Key is not a private
            // key" branch.
            var key = keystore.getKey(properties.getPrivateKeyAlias(), properties.getPrivateKeyPass().toCharArray());
            final PrivateKey privateKey;
            if (key instanceof PrivateKey) {
                privateKey = (PrivateKey) key;
            } else {
                throw new BriletixFrameworkException("Key is not a private key");
            }

            // The certificate is looked up under the same alias as the key.
            var cert = keystore.getCertificate(properties.getPrivateKeyAlias());
            if (cert == null) {
                throw new BriletixFrameworkException("Certificate not found");
            }

            // The cast requires an X.509 certificate; any other type throws ClassCastException,
            // which the catch below rethrows.
            X509Certificate x509Certificate = (X509Certificate) cert;
            var signingCredential = Saml2X509Credential.signing(privateKey, x509Certificate);

            // The metadata is fetched while this registration is being built. The signing
            // credential signs the messages sent to the identity provider, and logout uses the
            // POST binding.
            var builder = RelyingPartyRegistrations
                    .fromMetadataLocation(properties.getMetadataUrl())
                    .registrationId(properties.getName())
                    .signingX509Credentials(c -> c.add(signingCredential))
                    .singleLogoutServiceBinding(Saml2MessageBinding.POST);

            // Without an entityId, Spring's default entity id is kept.
            if (properties.getEntityId() != null) {
                builder.entityId(properties.getEntityId());
            }

            return builder.build();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Keeps each sent authentication request in the HTTP session so the returning response can be
     * matched to it.
     */
    @Bean
    public Saml2AuthenticationRequestRepository<AbstractSaml2AuthenticationRequest> samlAuthenticationRequestRepository() {
        return new HttpSessionSaml2AuthenticationRequestRepository();
    }

    public static BriletixUserDetails createBriletixUserDetails(Saml2Authentication defaultAuthentication) {
        String userName = defaultAuthentication.getName();
        String normalizedUserName = ApiManager.normalize(userName);
        String email = normalizedUserName + "@no-email";
        String normalizedEmail = ApiManager.normalize(email);

        return BriletixUserDetails.newBuilder()
                .setName(userName)
                .setUserName(userName)
                .setNormalizedUserName(normalizedUserName)
                .setEmail(email)
                .setNormalizedEmail(normalizedEmail)
                .setEmailConfirmed(true)
                .setSecurityStamp(UUID.randomUUID().toString())
                .setPhoneNumberConfirmed(true)
                .setTwoFactorEnabled(false)
                .setLockoutEnd(OffsetDateTime.MIN)
                .setLockoutEnabled(false)
                .setAccessFailedCount(0)
                .setAuthorities(new HashSet<>(defaultAuthentication.getAuthorities()))
                .setPayload(Map.of())
                .build();
    }

    // Rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as RuntimeException at the call site, so callers need not declare it. The
        // erased cast throws the original object. The method never returns; its return type only
        // lets callers write "throw sneakyThrow(ex)".
        throw (T) t;
    }
}
