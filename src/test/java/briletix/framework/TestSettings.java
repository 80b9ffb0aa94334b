package briletix.framework;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Changes the settings file for a test: target/test-classes/app.json, ahead of the main one on
 * the class path, holds the main settings with the given sections changed.
 */
public class TestSettings {

  private static final Path MAIN = Path.of("src/main/resources/app.json");
  private static final Path TEST = Path.of("target/test-classes/app.json");

  /**
   * Each pair is a section name and a JSON object whose members replace the section's.
   */
  public static void set(String... sectionsAndJson) {
    try {
      JsonObject settings = JsonParser.parseString(Files.readString(MAIN)).getAsJsonObject();
      for (int i = 0; i < sectionsAndJson.length; i += 2) {
        JsonObject section = settings.getAsJsonObject(sectionsAndJson[i]);
        JsonParser.parseString(sectionsAndJson[i + 1]).getAsJsonObject().entrySet()
            .forEach(member -> section.add(member.getKey(), member.getValue()));
      }
      Files.writeString(TEST, new Gson().toJson(settings));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static void reset() {
    try {
      Files.deleteIfExists(TEST);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
