package ro.dalvetec.ecss.extensions.api.node;

/**
 * A node of the offset-addressed document tree.
 */
public interface AuthorNode {
  /** Element node. */
  int NODE_TYPE_ELEMENT = 0;
  /** Text node. */
  int NODE_TYPE_TEXT = 1;
  /** Document node. */
  int NODE_TYPE_DOCUMENT = 2;
  /** Processing instruction or comment. */
  int NODE_TYPE_OTHER = 3;

  /**
   * @return The node type.
   */
  int getType();

  /**
   * @return The namespace URI, empty for no namespace.
   */
  String getNamespace();

  /**
   * @return The parent node, {@code null} for the document or a node outside the tree.
   */
  AuthorNode getParent();

  /**
   * @return The offset of the node start.
   */
  int getStartOffset();

  /**
   * @return The offset of the node end.
   */
  int getEndOffset();
}
