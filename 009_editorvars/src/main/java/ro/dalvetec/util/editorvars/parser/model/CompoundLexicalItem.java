package ro.dalvetec.util.editorvars.parser.model;

import java.util.List;

/**
 * Plain text and editor variables that make one value together, such as the parameter <code>c${h}d</code>.
 */
public class CompoundLexicalItem extends LexicalItem {
  /**
   * The parts, in order.
   */
  private final List<LexicalItem> lexicalItems;

  /**
   * Constructor.
   *
   * @param lexicalItems The parts, in order.
   */
  public CompoundLexicalItem(List<LexicalItem> lexicalItems) {
    super(Type.COMPOUND_ITEM);
    // The list is stored as given, not copied, so later changes to it show in this item.
    this.lexicalItems = lexicalItems;
  }

  /**
   * @return The parts, in order.
   */
  public List<LexicalItem> getLexicalItems() {
    return lexicalItems;
  }

  @Override
  public String getStringValue() {
    // The value is the parts' values joined with nothing between them; an empty list gives "".
    StringBuilder value = new StringBuilder();
    for (LexicalItem item : lexicalItems) {
      value.append(item.getStringValue());
    }
    return value.toString();
  }

  @Override
  public String toString() {
    return lexicalItems + ", type: " + getType();
  }
}
