package briletix.framework;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Changes the settings file for a test: target/test-classes/app.json, ahead of the main one on
 * the class path, holds the main settings with the given members changed.
 */
public class TestSettings {

  private static final Path MAIN = Path.of("src/main/resources/app.json");
  private static final Path TEST = Path.of("target/test-classes/app.json");

  /**
   * Each pair is a member name and its JSON value; an object's members replace those of the
   * section of that name, any other value replaces the member.
   */
  public static void set(String... namesAndJson) {
    try {
      JsonObject settings = JsonParser.parseString(Files.readString(MAIN)).getAsJsonObject();
      for (int i = 0; i < namesAndJson.length; i += 2) {
        JsonElement value = JsonParser.parseString(namesAndJson[i + 1]);
        if (value.isJsonObject()) {
          JsonObject section = settings.getAsJsonObject(namesAndJson[i]);
          value.getAsJsonObject().entrySet().forEach(member -> section.add(member.getKey(), member.getValue()));
        } else {
          settings.add(namesAndJson[i], value);
        }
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
