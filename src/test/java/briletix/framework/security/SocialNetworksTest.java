/*
 * With the settings naming GitHub and LinkedIn as active networks, the test checks that
 * /authproviders lists their login URLs and that each /oauth2/authorization URL redirects to the
 * provider's authorize page with the configured appId as client_id. The application name property
 * gives this class its own Spring context, which starts after @BeforeAll has written the settings.
 */
package briletix.framework.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import briletix.framework.TestSettings;

import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The settings file's active social networks become OAuth2 logins at start.
 */
@SpringBootTest(properties = "spring.application.name=social-networks")
@AutoConfigureMockMvc
class SocialNetworksTest {

  @Autowired
  private MockMvc mockMvc;

  @BeforeAll
  static void socialNetworks() {
    TestSettings.set("auth", "{\"socialLogin\": true, \"socialNetworks\": ["
        + "{\"name\": \"github\", \"active\": true, \"appId\": \"gh-id\", \"appSecret\": \"gh-secret\"},"
        + "{\"name\": \"linkedin\", \"active\": true, \"appId\": \"li-id\", \"appSecret\": \"li-secret\"}]}");
  }

  @AfterAll
  static void resetSettings() {
    TestSettings.reset();
  }

  /**
   * Returns the redirect target of the authorization request, or null when the answer is not a
   * redirect.
   */
  private String authorization(String registration) throws Exception {
    return mockMvc.perform(get("/oauth2/authorization/" + registration)).andReturn().getResponse().getRedirectedUrl();
  }

  @Test
  void activeNetworksAreListedAndSendTheBrowserToTheirProvider() throws Exception {
    String providers = mockMvc.perform(get("/authproviders")).andReturn().getResponse().getContentAsString();
    // containsExactly also checks the order, which follows the socialNetworks array in the
    // settings.
    assertThat((List<String>) JsonPath.read(providers, "$[*].loginURL"))
        .containsExactly("/oauth2/authorization/github", "/oauth2/authorization/linkedin");

    assertThat(authorization("github")).startsWith("https://github.com/login/oauth/authorize?").contains("client_id=gh-id");
    assertThat(authorization("linkedin")).startsWith("https://www.linkedin.com/oauth/v2/authorization?")
        .contains("client_id=li-id").doesNotContain("nonce=");
  }
}
