package ro.dalvetec.ecss.css;

import java.util.Map;

/**
 * A label with its own inline styles: the properties "text" and "styles".
 */
public class LabelContent extends StaticContent {
  private final Map<String, Object> properties;

  /**
   * @param properties The properties.
   */
  public LabelContent(Map<String, Object> properties) {
    // The map is kept as passed, not copied, so later changes by the caller show through
    // getProperties.
    this.properties = properties;
  }

  /**
   * @return The properties.
   */
  public Map<String, Object> getProperties() {
    return properties;
  }

  @Override
  public int getType() {
    return 5;
  }
}
