/*
 * Boots the application on the unchanged settings file, with no test settings written, and checks
 * that an anonymous request to /authproviders is answered with 200 and an empty JSON array, so no
 * login methods are configured.
 */
package briletix.framework;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The application starts on the default settings file.
 */
@SpringBootTest
@AutoConfigureMockMvc
class StartTest {

  @Autowired
  private MockMvc mockMvc;

  @Test
  void anonymousClientGetsTheLoginMethods() throws Exception {
    mockMvc.perform(get("/authproviders"))
        .andExpect(status().isOk())
        .andExpect(content().json("[]"));
  }
}
