package ro.dalvetec.ecss.extensions.api.node;

import java.util.Map;

/**
 * Element edits that bypass the undo history.
 */
public interface AuthorElementInternal extends AuthorElement {
  /**
   * @param qName The attribute name.
   * @param value The value.
   */
  void setAttributeInternal(String qName, AttrValue value);

  /**
   * @param qName The attribute name.
   */
  void removeAttributeInternal(String qName);

  /**
   * Adds attributes, such as namespace declarations, without resolving the namespaces of the
   * elements already in the tree again.
   *
   * @param attributes The attributes by name.
   */
  void setAttributesNoNSUpdateInternal(Map<String, AttrValue> attributes);
}
