package ro.dalvetec.util.editorvars.parser.model;

/**
 * Plain text, copied as it is.
 */
public class PlainText extends LexicalItem {
  /**
   * Text.
   */
  private final String text;

  /**
   * Constructor.
   *
   * @param text Text.
   */
  public PlainText(String text) {
    super(Type.PLAIN_TEXT);
    this.text = text;
  }

  /**
   * @return Text.
   */
  public String getText() {
    return text;
  }

  @Override
  public String getStringValue() {
    return text;
  }

  @Override
  public String toString() {
    // The quotes mark where the text starts and ends, so empty or space-only text stays visible.
    return "'" + text + "', type: " + getType();
  }
}
