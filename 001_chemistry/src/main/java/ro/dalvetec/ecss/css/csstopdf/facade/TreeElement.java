/*
 * Holds an element's name, namespace, attributes and children, and writes the element back as XML.
 * Attribute values stay escaped: the setters store an AttrValue as given and write outputs it
 * unchanged, while getAttributeText unescapes it through TreeDocument. Attribute changes never
 * touch the cached sizes, because attributes take no offsets.
 */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorElementInternal;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;

/**
 * An element. Its attribute values are kept escaped and written as they are.
 */
class TreeElement extends TreeNode implements AuthorElementInternal {
  private final String name;
  private final String namespace;
  /**
   * LinkedHashMap keeps the parse order on output; replacing a value keeps the attribute in its
   * old position.
   */
  final Map<String, AttrValue> attributes = new LinkedHashMap<>();

  /**
   * @param doc       The document.
   * @param name      The qualified name.
   * @param namespace The namespace URI.
   */
  TreeElement(TreeDocument doc, String name, String namespace) {
    this.doc = doc;
    this.name = name;
    // A null namespace, as DOM gives for an element in no namespace, becomes the empty string that
    // the interface promises.
    this.namespace = namespace == null ? "" : namespace;
    this.children = new ArrayList<>();
  }

  @Override
  public int getType() {
    return NODE_TYPE_ELEMENT;
  }

  @Override
  public String getNamespace() {
    return namespace;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getLocalName() {
    // Example: "m:math" gives "math"; with no colon, indexOf returns -1, so the whole name is
    // kept.
    return name.substring(name.indexOf(':') + 1);
  }

  @Override
  public AttrValue getAttribute(String qName) {
    return attributes.get(qName);
  }

  /**
   * @param qName The attribute name.
   * @return The unescaped value, {@code null} if absent.
   */
  String getAttributeText(String qName) {
    AttrValue value = attributes.get(qName);
    return value == null ? null : TreeDocument.unescape(value.getValue());
  }

  @Override
  public void setAttribute(String qName, AttrValue value) {
    attributes.put(qName, value);
  }

  @Override
  public void setAttributeInternal(String qName, AttrValue value) {
    attributes.put(qName, value);
  }

  @Override
  public void removeAttributeInternal(String qName) {
    attributes.remove(qName);
  }

  @Override
  public void setAttributesNoNSUpdateInternal(Map<String, AttrValue> attrs) {
    attributes.putAll(attrs);
  }

  @Override
  public List<AuthorNode> getContentNodes() {
    // A copy: editing the returned list leaves the tree and its cached sizes alone.
    return new ArrayList<>(children);
  }

  /**
   * @return The element children.
   */
  List<TreeElement> elements() {
    List<TreeElement> result = new ArrayList<>();
    for (TreeNode child : children) {
      if (child instanceof TreeElement) {
        result.add((TreeElement) child);
      }
    }
    return result;
  }

  /**
   * @return The text of the element and its descendants.
   */
  String text() {
    StringBuilder buf = new StringBuilder();
    for (TreeNode child : children) {
      if (child instanceof TreeElement) {
        buf.append(((TreeElement) child).text());
      } else if (child.getType() == NODE_TYPE_TEXT) {
        // Only text leaves count; comments and processing instructions, held as markup, are
        // skipped.
        buf.append(((TreeLeaf) child).text);
      }
    }
    return buf.toString();
  }

  @Override
  void write(StringBuilder out) {
    out.append('<').append(name);
    for (Map.Entry<String, AttrValue> attribute : attributes.entrySet()) {
      // Values go out as stored, so anything put in through the setters must already be escaped.
      out.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue().getValue()).append('"');
    }
    if (children.isEmpty()) {
      // An element with no children, even one emptied by edits, is written self-closing.
      out.append("/>");
    } else {
      out.append('>');
      writeChildren(out);
      out.append("</").append(name).append('>');
    }
  }

  @Override
  public String toString() {
    return name;
  }
}
