package briletix.framework.core.model;

import com.google.gson.Gson;

import cronapi.AppConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * The application settings file, read anew on each call.
 */
@Getter
public class AppConfiguration {

  private Auth auth = new Auth();
  private List<ExtraHeader> extraHeaders;
  /**
   * Event name to blockly reference ("Class:method").
   */
  private Map<String, String> events = new HashMap<>();

  public static AppConfiguration getInstance() {
    return new Gson().fromJson(AppConfig.settings(), AppConfiguration.class);
  }

  @Getter
  public static class ExtraHeader {
    private String name;
    private String value;
  }
}
