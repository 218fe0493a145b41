package ro.dalvetec.ecss.css;

/**
 * Literal text.
 */
public class StringContent extends StaticContent {
  private final String value;

  /**
   * @param value The text.
   */
  public StringContent(String value) {
    this.value = value;
  }

  /**
   * @return The text.
   */
  public String getValue() {
    return value;
  }

  @Override
  public int getType() {
    // Code 0 is literal text in the list of StaticContent.
    return 0;
  }
}
