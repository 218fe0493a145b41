package ro.dalvetec.util.editorvars.parser.model;

/**
 * An item of a parsed text: plain text, an editor variable or a compound of both.
 */
public abstract class LexicalItem {
  /**
   * The kinds of lexical items.
   */
  public enum Type {
    /**
     * An editor variable, such as <code>${name(p1, p2)}</code>.
     */
    EDITOR_VARIABLE,
    /**
     * An <code>${ask(...)}</code> editor variable.
     */
    ASK_EDITOR_VARIABLE,
    /**
     * Plain text.
     */
    PLAIN_TEXT,
    /**
     * Plain text and editor variables following each other, such as <code>c${h}d</code>.
     */
    COMPOUND_ITEM
  }

  /**
   * Type.
   */
  private final Type type;

  /**
   * Constructor.
   *
   * @param type Type.
   */
  protected LexicalItem(Type type) {
    // The type never changes after construction, so callers can switch on getType instead of
    // testing the class.
    this.type = type;
  }

  /**
   * @return Type.
   */
  public Type getType() {
    return type;
  }

  /**
   * @return The string value of this item.
   */
  public abstract String getStringValue();
}
