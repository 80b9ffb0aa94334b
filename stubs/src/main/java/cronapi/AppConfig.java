/*
 * Stand-in for the maker's runtime library (cronapi.AppConfig), which cannot be had. It reads the
 * application settings file, app.json on the classpath, on every call.
 */
package cronapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class AppConfig {

  public static final String SETTINGS_FILE = "app.json";

  public static JsonObject settings() {
    try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(SETTINGS_FILE)) {
      if (in == null) {
        return new JsonObject();
      }
      return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static JsonElement get(String section, String name) {
    JsonElement value = settings().get(section);
    if (value == null || !value.isJsonObject()) {
      return null;
    }
    value = value.getAsJsonObject().get(name);
    return value == null || value.isJsonNull() ? null : value;
  }

  private static int getInt(String section, String name) {
    JsonElement value = get(section, name);
    return value == null ? 0 : value.getAsInt();
  }

  private static boolean getBoolean(String section, String name) {
    JsonElement value = get(section, name);
    return value != null && value.getAsBoolean();
  }

  public static String token() {
    JsonElement value = get("token", "secret");
    return value == null ? null : value.getAsString();
  }

  /**
   * Token lifetime in seconds.
   */
  public static long tokenExpiration() {
    JsonElement value = get("token", "expiration");
    return value == null ? 3600L : value.getAsLong();
  }

  public static boolean autoSignUp() {
    return getBoolean("auth", "autoSignUp");
  }

  public static Boolean getIfRegistrationAvailable() {
    return getBoolean("auth", "registrationAvailable");
  }

  public static String groupName() {
    JsonElement value = get("auth", "groupName");
    return value == null ? null : value.getAsString();
  }

  public static int getMinPasswordSize() {
    return getInt("password", "minSize");
  }

  public static int getMinUpperCase() {
    return getInt("password", "minUpperCase");
  }

  public static int getMinDigit() {
    return getInt("password", "minDigit");
  }

  public static int getMinSpecial() {
    return getInt("password", "minSpecial");
  }

  public static boolean getOnlyStrongPass() {
    return getBoolean("password", "onlyStrong");
  }

  public static boolean getDontAllowRepeatedPass() {
    return getBoolean("password", "dontAllowRepeated");
  }

  public static String guid() {
    JsonElement value = settings().get("guid");
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }
}
