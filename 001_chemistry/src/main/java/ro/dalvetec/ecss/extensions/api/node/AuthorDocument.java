package ro.dalvetec.ecss.extensions.api.node;

import ro.dalvetec.ecss.extensions.api.AuthorElementBaseInterface;

/**
 * The document node.
 */
public interface AuthorDocument extends AuthorNode {
  /**
   * @return The document element.
   */
  AuthorElement getRootElement();

  /**
   * @param id The value of an {@code id} or {@code xml:id} attribute.
   * @return The element, {@code null} if none.
   */
  AuthorElementBaseInterface getElementById(String id);
}
