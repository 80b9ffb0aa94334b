/*
 * Tests SAML login for the registration "idp", whose metadata is a classpath file. Responses are
 * built with OpenSAML builders, and their assertion is signed with the key in saml/idp.p12. They
 * are then Base64-encoded and posted to the assertion consumer URL the way a browser would send
 * them. The tests cover the listing and metadata, the redirect to the identity provider, and
 * login, including user creation, group authorities and an expired response.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import briletix.framework.Client;

import com.jayway.jsonpath.JsonPath;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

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
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.w3c.dom.Element;

/**
 * SAML login. The identity provider is a stand-in: its metadata file (with the
 * certificate of the key pair made for it, saml/idp.p12) and the responses built and signed below.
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

  // The Issuer value of every built response and of its assertion.
  private static final String IDP = "https://idp.example/saml";
  // The service provider's entity id as served under localhost; it is used as the assertion's
  // audience.
  private static final String SP = "http://localhost/saml2/service-provider-metadata/idp";
  // The assertion consumer URL, used both as the response destination and as the bearer recipient.
  private static final String ACS = "http://localhost/login/saml2/sso/idp";

  @Autowired
  private MockMvc mockMvc;

  @Autowired
  private JdbcTemplate jdbcTemplate;

  @SuppressWarnings("unchecked")
  private static <T extends XMLObject> T build(QName name) {
    // Looks up the registered OpenSAML builder for the element name and casts the result to
    // whatever type the caller expects.
    return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(name).buildObject(name);
  }

  private static Issuer issuer() {
    // A new Issuer on each call, since the response and its assertion each need an element of
    // their own.
    Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
    issuer.setValue(IDP);
    return issuer;
  }

  /**
   * A response of the identity provider for the user, issued at the given instant.
   */
  private static Response response(Instant now, String user, String... groups) {
    Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
    // Both IDs start with "_" because an XML ID may not begin with a digit, which a UUID can.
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
    // The bearer confirmation is good for 300 seconds after issue.
    confirmationData.setNotOnOrAfter(now.plusSeconds(300));
    confirmation.setSubjectConfirmationData(confirmationData);
    subject.getSubjectConfirmations().add(confirmation);
    assertion.setSubject(subject);

    Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
    // Validity runs from 60 seconds before issue to 300 seconds after; a response issued 3600
    // seconds ago ends 3300 seconds before now.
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
    // The memberOf attribute is always added, even with no values when no groups are given.
    memberOf.setName("memberOf");
    for (String group : groups) {
      // Each value is an AttributeValue element typed as xs:string.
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
    // The filter keeps only providers whose method is saml.
    assertThat((List<String>) JsonPath.read(providers, "$[?(@.method == 'saml')].loginURL")).containsExactly("/saml2/authenticate/idp");

    MockHttpServletResponse metadata = client.perform(get("/saml2/metadata/idp"));
    assertThat(metadata.getStatus()).isEqualTo(200);
    // The served metadata names the service provider entity id and the consumer URL.
    assertThat(metadata.getContentAsString()).contains("entityID=\"" + SP + "\"", ACS);
  }

  @Test
  void browserIsSentToTheIdentityProviderWithARequestInASecureCrossSiteSession() throws Exception {
    MockHttpServletResponse response = mockMvc.perform(get("/saml2/authenticate/idp")).andReturn().getResponse();
    assertThat(response.getStatus()).isEqualTo(302);
    // The request goes out by redirect as a SAMLRequest query parameter on the identity provider's
    // sign-on URL.
    assertThat(response.getRedirectedUrl()).startsWith("https://idp.example/sso?SAMLRequest=");
    // SameSite=None with Secure lets the session cookie come back on the identity provider's
    // cross-site POST.
    assertThat(response.getHeader("Set-Cookie")).contains("SameSite=None", "Secure");
  }

  /**
   * The response signed with the identity provider's key, as the browser posts it.
   */
  private static String signed(Response response) throws Exception {
    KeyStore keystore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new ClassPathResource("saml/idp.p12").getInputStream()) {
      keystore.load(in, "changeit".toCharArray());
    }
    Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
    signature.setSigningCredential(new BasicX509Credential((X509Certificate) keystore.getCertificate("idp"),
        (PrivateKey) keystore.getKey("idp", "changeit".toCharArray())));
    signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
    signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
    // The signature is placed on the assertion, not on the response.
    response.getAssertions().get(0).setSignature(signature);
    // Marshalling must come first: Signer.signObject signs the DOM the marshaller built for the
    // signature.
    Element element = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(response).marshall(response);
    Signer.signObject(signature);
    // The serialized XML is encoded as UTF-8 and then Base64, the form of the SAMLResponse
    // parameter.
    return Base64.getEncoder().encodeToString(SerializeSupport.nodeToString(element).getBytes(StandardCharsets.UTF_8));
  }

  private MockHttpServletResponse post(Client client, Response response) throws Exception {
    return client.perform(MockMvcRequestBuilders.post("/login/saml2/sso/idp").param("SAMLResponse", signed(response)));
  }

  @Test
  void signedResponseLogsInWithAuthoritiesFromMemberOfAndCreatesTheUserOnce() throws Exception {
    Client client = new Client(mockMvc);
    // A successful login answers with a redirect.
    assertThat(post(client, response(Instant.now(), "sara", "Sales")).getStatus()).isEqualTo(302);
    String me = client.perform(get("/me")).getContentAsString();
    assertThat(((String) JsonPath.read(me, "$.roles")).split(",")).contains("Sales", "UserAuthentication");
    // No mail attribute is sent, so the e-mail is built from the user name in capitals plus
    // "@no-email".
    assertThat((String) JsonPath.read(me, "$.user.email")).isEqualTo("SARA@no-email");

    client = new Client(mockMvc);
    // The second response has no groups, and Sales disappears, so the authorities follow the
    // latest response.
    assertThat(post(client, response(Instant.now(), "sara")).getStatus()).isEqualTo(302);
    assertThat((String) JsonPath.read(client.perform(get("/me")).getContentAsString(), "$.roles")).doesNotContain("Sales");
    // The second login reuses the row created by the first.
    assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BRILETIX_USER WHERE USERNAME = 'sara'", Integer.class)).isOne();

    // Issued an hour ago, this response lies outside its conditions window and is refused with
    // 401.
    MockHttpServletResponse expired = post(new Client(mockMvc), response(Instant.now().minusSeconds(3600), "sara"));
    assertThat(expired.getStatus()).isEqualTo(401);
  }
}
