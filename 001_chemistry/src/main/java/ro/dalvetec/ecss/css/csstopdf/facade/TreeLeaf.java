package ro.dalvetec.ecss.css.csstopdf.facade;

/**
 * A text node, or a processing instruction or comment kept as its XML markup.
 */
class TreeLeaf extends TreeNode {
  private final int type;
  String text;

  /**
   * @param doc  The document.
   * @param type The node type.
   * @param text The text, or the markup of another node.
   */
  TreeLeaf(TreeDocument doc, int type, String text) {
    this.doc = doc;
    this.type = type;
    this.text = text;
  }

  @Override
  public int getType() {
    return type;
  }

  @Override
  int size() {
    // Text takes one offset per character. Other leaves take two, like an empty element.
    return type == NODE_TYPE_TEXT ? text.length() : 2;
  }

  @Override
  void write(StringBuilder out) {
    // Other leaves already hold their markup and are written as they are.
    if (type != NODE_TYPE_TEXT) {
      out.append(text);
      return;
    }
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        // Escaped because a literal carriage return would be normalized away when the output is
        // parsed again.
        case '\r': out.append("&#13;"); break;
        default: out.append(c);
      }
    }
  }
}
