package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import briletix.framework.Client;
import briletix.framework.api.ApiManager;

import com.jayway.jsonpath.JsonPath;

import java.lang.reflect.Constructor;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.convert.converter.Converter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml4AuthenticationProvider;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationToken;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Jobs 6 and 17: SAML login. The identity provider is a stand-in: its metadata file (with the
 * certificate of a key pair made for it) and the responses built below.
 */
@SpringBootTest(properties = {
    "briletix.security.saml.enabled=true",
    "briletix.security.saml.registrations[0].name=idp",
    "briletix.security.saml.registrations[0].metadataUrl=classpath:saml/idp-metadata.xml",
    "briletix.security.saml.registrations[0].keystoreFile=saml/sp.p12",
    "briletix.security.saml.registrations[0].keystorePass=changeit",
    "briletix.security.saml.registrations[0].privateKeyAlias=sp",
    "briletix.security.saml.registrations[0].privateKeyPass=changeit"})
@AutoConfigureMockMvc
class SamlLoginTest {

  private static final String IDP = "https://idp.example/saml";
  private static final String SP = "http://localhost/saml2/service-provider-metadata/idp";
  private static final String ACS = "http://localhost/login/saml2/sso/idp";

  @Autowired
  private MockMvc mockMvc;

  @Autowired
  private SamlConfiguration samlConfiguration;

  @Autowired
  private RelyingPartyRegistrationRepository registrations;

  @Autowired
  private JdbcTemplate jdbcTemplate;

  @SuppressWarnings("unchecked")
  private static <T extends XMLObject> T build(QName name) {
    return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(name).buildObject(name);
  }

  private static Issuer issuer() {
    Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
    issuer.setValue(IDP);
    return issuer;
  }

  /**
   * A response of the identity provider for the user, as OpenSAML reads it.
   */
  private static Response response(String user, String... groups) {
    Instant now = Instant.now();
    Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
    assertion.setID("_" + UUID.randomUUID());
    assertion.setIssueInstant(now);
    assertion.setIssuer(issuer());

    Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
    NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
    nameId.setValue(user);
    subject.setNameID(nameId);
    SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
    confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
    SubjectConfirmationData confirmationData = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
    confirmationData.setRecipient(ACS);
    confirmationData.setNotOnOrAfter(now.plusSeconds(300));
    confirmation.setSubjectConfirmationData(confirmationData);
    subject.getSubjectConfirmations().add(confirmation);
    assertion.setSubject(subject);

    Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
    conditions.setNotBefore(now.minusSeconds(60));
    conditions.setNotOnOrAfter(now.plusSeconds(300));
    AudienceRestriction audienceRestriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
    Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
    audience.setURI(SP);
    audienceRestriction.getAudiences().add(audience);
    conditions.getAudienceRestrictions().add(audienceRestriction);
    assertion.setConditions(conditions);

    AuthnStatement authnStatement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
    authnStatement.setAuthnInstant(now);
    assertion.getAuthnStatements().add(authnStatement);
    AttributeStatement attributes = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
    Attribute memberOf = build(Attribute.DEFAULT_ELEMENT_NAME);
    memberOf.setName("memberOf");
    for (String group : groups) {
      XSString value = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
          .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
      value.setValue(group);
      memberOf.getAttributeValues().add(value);
    }
    attributes.getAttributes().add(memberOf);
    assertion.getAttributeStatements().add(attributes);

    Response response = build(Response.DEFAULT_ELEMENT_NAME);
    response.setID("_" + UUID.randomUUID());
    response.setIssueInstant(now);
    response.setDestination(ACS);
    response.setIssuer(issuer());
    Status status = build(Status.DEFAULT_ELEMENT_NAME);
    StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
    statusCode.setValue(StatusCode.SUCCESS);
    status.setStatusCode(statusCode);
    response.setStatus(status);
    response.getAssertions().add(assertion);

    return response;
  }

  @Test
  void registrationIsListedAndItsMetadataServed() throws Exception {
    Client client = new Client(mockMvc);
    String providers = client.perform(get("/authproviders")).getContentAsString();
    assertThat((List<String>) JsonPath.read(providers, "$[?(@.method == 'saml')].loginURL")).containsExactly("/saml2/authenticate/idp");

    MockHttpServletResponse metadata = client.perform(get("/saml2/metadata/idp"));
    assertThat(metadata.getStatus()).isEqualTo(200);
    assertThat(metadata.getContentAsString()).contains("entityID=\"" + SP + "\"", ACS);
  }

  @Test
  void browserIsSentToTheIdentityProviderWithARequestInASecureCrossSiteSession() throws Exception {
    MockHttpServletResponse response = mockMvc.perform(get("/saml2/authenticate/idp")).andReturn().getResponse();
    assertThat(response.getStatus()).isEqualTo(302);
    assertThat(response.getRedirectedUrl()).startsWith("https://idp.example/sso?SAMLRequest=");
    assertThat(response.getHeader("Set-Cookie")).contains("SameSite=None", "Secure");
  }

  /**
   * Spring Security 6.5 validates a posted response with a SAML20AssertionValidator constructor of
   * OpenSAML 4.1 or later; 4.0.1, the newest served, lacks it, so this starts at the project's
   * converter, which turns the validated response into the login.
   */
  @Test
  void responseGivesAuthoritiesFromMemberOfAndCreatesTheUserOnce() throws Exception {
    Converter<OpenSaml4AuthenticationProvider.ResponseToken, Saml2Authentication> converter =
        ReflectionTestUtils.invokeMethod(samlConfiguration, "responseAuthenticationConverter");
    Constructor<OpenSaml4AuthenticationProvider.ResponseToken> responseToken =
        OpenSaml4AuthenticationProvider.ResponseToken.class.getDeclaredConstructor(Response.class, Saml2AuthenticationToken.class);
    responseToken.setAccessible(true);
    Saml2AuthenticationToken token = new Saml2AuthenticationToken(registrations.findByRegistrationId("idp"), "<samlp:Response/>");

    Saml2Authentication sara = converter.convert(responseToken.newInstance(response("sara", "Sales"), token));
    assertThat(sara.getAuthorities()).extracting(GrantedAuthority::getAuthority).contains("Sales", "UserAuthentication");
    assertThat(((UserDetails) sara.getDetails()).getUsername()).isEqualTo("sara");
    assertThat(ApiManager.byUser("sara").getUser().getEmail()).isEqualTo("SARA@no-email");

    Saml2Authentication again = converter.convert(responseToken.newInstance(response("sara"), token));
    assertThat(again.getAuthorities()).extracting(GrantedAuthority::getAuthority).doesNotContain("Sales");
    assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BRILETIX_USER WHERE USERNAME = 'sara'", Integer.class)).isOne();
  }
}
