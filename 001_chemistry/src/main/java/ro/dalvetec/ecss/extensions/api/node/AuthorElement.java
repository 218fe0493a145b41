package ro.dalvetec.ecss.extensions.api.node;

import java.util.List;

import ro.dalvetec.ecss.extensions.api.AuthorElementBaseInterface;

/**
 * An element of the document tree.
 */
public interface AuthorElement extends AuthorNode, AuthorElementBaseInterface {
  /**
   * @param qName The attribute name.
   * @return The value, {@code null} if absent.
   */
  AttrValue getAttribute(String qName);

  /**
   * @param qName The attribute name.
   * @param value The value.
   */
  void setAttribute(String qName, AttrValue value);

  /**
   * @return A copy of the list of child nodes.
   */
  List<AuthorNode> getContentNodes();

  /**
   * @return The local name.
   */
  String getLocalName();
}
