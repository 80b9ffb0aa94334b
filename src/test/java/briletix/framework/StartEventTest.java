/*
 * Checks that an onSystemStarts event named in the settings runs once when the application starts;
 * the extra property keeps Spring from reusing a cached context started without the event.
 */
package briletix.framework;

import static org.assertj.core.api.Assertions.assertThat;

import blockly.Events;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * A configured onSystemStarts event runs when the application is ready.
 */
@SpringBootTest(properties = "spring.application.name=start-event")
class StartEventTest {

  @BeforeAll
  static void configureEvent() {
    // Clears calls left by other tests in the JVM, so containsExactly sees only this start.
    Events.CALLS.clear();
    TestSettings.set("events", "{\"onSystemStarts\": \"Events:onSystemStarts\"}");
  }

  @AfterAll
  static void resetSettings() {
    TestSettings.reset();
  }

  @Test
  void onSystemStartsRan() {
    assertThat(Events.CALLS).containsExactly("onSystemStarts");
  }
}
