/*
 * Parses XML into a tree of offset-addressed nodes, edits it at given offsets and writes it back
 * as XML. parse reads a DOM with the JDK parser, and copy rebuilds it as elements and leaves,
 * keeping attribute values escaped for unescape to undo on reading. insertElement and insertText
 * walk down from the document through cached child sizes to the offset, then clear the caches of
 * the parent and its ancestors. serialize writes the tree with no XML declaration or doctype,
 * since copy keeps neither.
 */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.undo.UndoManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ro.dalvetec.basic.xml.BasicXmlUtil;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.AuthorElementBaseInterface;
import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;

/**
 * The document node of the offset-addressed tree, and the controller that edits it.
 */
class TreeDocument extends TreeNode implements AuthorDocument, AuthorDocumentController {
  /**
   * Group 1 is absent for a named reference, "#" for a decimal one and "#x" for a hexadecimal one;
   * group 2 holds the name or the digits.
   */
  private static final Pattern REFERENCE = Pattern.compile("&(#x?)?(\\w+);");
  /** The URL of the document. */
  String systemId;
  private final UndoManager undoManager = new UndoManager();

  TreeDocument() {
    doc = this;
    children = new ArrayList<>();
  }

  /**
   * Parses an XML document into a tree.
   *
   * @param source The document: a reader or stream, with its system ID.
   * @return The tree.
   * @throws Exception If the document cannot be parsed.
   */
  static TreeDocument parse(StreamSource source) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // Keeps the non-validating parser from loading an external DTD named in the doctype.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    InputSource in = new InputSource(source.getSystemId());
    // InputSource reads the character stream when both are set, so a reader in the source wins
    // over a byte stream; the system ID is still passed.
    in.setCharacterStream(source.getReader());
    in.setByteStream(source.getInputStream());
    TreeDocument doc = new TreeDocument();
    doc.systemId = source.getSystemId();
    doc.copy(factory.newDocumentBuilder().parse(in), doc);
    return doc;
  }

  private void copy(Node from, TreeNode to) {
    for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling()) {
      TreeNode child = null;
      switch (n.getNodeType()) {
        case Node.ELEMENT_NODE:
          TreeElement element = new TreeElement(this, n.getNodeName(), n.getNamespaceURI());
          NamedNodeMap attributes = n.getAttributes();
          for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            // Values are stored escaped because TreeElement.write outputs them unchanged;
            // getAttributeText reverses this through unescape.
            element.attributes.put(attr.getName(), new AttrValue(BasicXmlUtil.escapeAttributeValue(attr.getValue())));
          }
          copy(n, element);
          child = element;
          break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          child = new TreeLeaf(this, NODE_TYPE_TEXT, n.getNodeValue());
          break;
        case Node.PROCESSING_INSTRUCTION_NODE:
          // Processing instructions and comments keep their markup as text and take two offsets,
          // like an empty element.
          child = new TreeLeaf(this, NODE_TYPE_OTHER, "<?" + n.getNodeName() + " " + n.getNodeValue() + "?>");
          break;
        case Node.COMMENT_NODE:
          child = new TreeLeaf(this, NODE_TYPE_OTHER, "<!--" + n.getNodeValue() + "-->");
          break;
        case Node.ENTITY_REFERENCE_NODE:
          copy(n, to);
          break;
        default:
          break;
      }
      if (child != null) {
        child.parent = to;
        to.children.add(child);
      }
    }
  }

  /**
   * @param text Escaped XML text.
   * @return The text with the entity and character references replaced.
   */
  static String unescape(String text) {
    if (text.indexOf('&') == -1) {
      return text;
    }
    Matcher m = REFERENCE.matcher(text);
    StringBuilder buf = new StringBuilder();
    while (m.find()) {
      String name = m.group(2);
      // Example: "&#x41;" has group 1 "#x", so 41 is read in base 16, giving A; "&#65;" is read in
      // base 10 and gives A too. Named references other than the five predefined ones are put back
      // unchanged.
      String ch = m.group(1) != null ? new String(Character.toChars(Integer.parseInt(name, m.group(1).length() == 2 ? 16 : 10)))
          : "amp".equals(name) ? "&" : "lt".equals(name) ? "<" : "gt".equals(name) ? ">"
          : "quot".equals(name) ? "\"" : "apos".equals(name) ? "'" : m.group();
      // quoteReplacement stops a decoded "$" or "\" (from &#36; or &#92;) from being read by
      // appendReplacement as a group reference or an escape.
      m.appendReplacement(buf, Matcher.quoteReplacement(ch));
    }
    m.appendTail(buf);
    return buf.toString();
  }

  @Override
  public int getType() {
    return NODE_TYPE_DOCUMENT;
  }

  @Override
  public AuthorElement getRootElement() {
    for (TreeNode child : children) {
      if (child instanceof TreeElement) {
        return (TreeElement) child;
      }
    }
    return null;
  }

  @Override
  public AuthorElementBaseInterface getElementById(String id) {
    return findById((TreeElement) getRootElement(), id);
  }

  /**
   * Depth-first in document order: an element is checked before its descendants, id before xml:id,
   * and the first match wins.
   */
  private static TreeElement findById(TreeElement element, String id) {
    if (id.equals(element.getAttributeText("id")) || id.equals(element.getAttributeText("xml:id"))) {
      return element;
    }
    for (TreeElement child : element.elements()) {
      TreeElement found = findById(child, id);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Override
  public AuthorElement createElement(String qName) {
    // Example: "m:math" looks up xmlns:m on the root, and "p" looks up xmlns; declarations on
    // other elements are not consulted, and a missing one gives the empty namespace.
    int colon = qName.indexOf(':');
    String declaration = colon == -1 ? "xmlns" : "xmlns:" + qName.substring(0, colon);
    String namespace = ((TreeElement) getRootElement()).getAttributeText(declaration);
    return new TreeElement(this, qName, namespace);
  }

  @Override
  public void insertElement(int offset, AuthorElement element) {
    if (element != null) {
      insert(offset, (TreeNode) element);
    }
  }

  @Override
  public void insertText(int offset, String text) {
    if (!text.isEmpty()) {
      insert(offset, new TreeLeaf(this, NODE_TYPE_TEXT, text));
    }
  }

  /**
   * Inserts a node so that it starts at the offset, splitting a text node if needed.
   */
  private void insert(int offset, TreeNode node) {
    TreeNode parent = this;
    // pos is the start offset of the current child; the document's own start is 0, so its first
    // child starts at 1.
    int pos = 1;
    int index = 0;
    while (index < parent.children.size()) {
      TreeNode child = parent.children.get(index);
      int end = pos + child.size() - 1;
      // The offset is at or before this child's start, so the node goes in front of it.
      if (pos >= offset) {
        break;
      } else if (offset <= end && child instanceof TreeElement) {
        // The offset is inside the element, after its start: descend, and count the one offset its
        // start takes.
        parent = child;
        pos++;
        index = 0;
        continue;
      } else if (offset <= end && child.getType() == NODE_TYPE_TEXT) {
        TreeLeaf text = (TreeLeaf) child;
        TreeLeaf rest = new TreeLeaf(this, NODE_TYPE_TEXT, text.text.substring(offset - pos));
        text.text = text.text.substring(0, offset - pos);
        rest.parent = parent;
        parent.children.add(++index, rest);
        break;
      }
      // Other leaves, such as a comment holding the offset, are passed over, so the node lands
      // after them.
      pos = end + 1;
      index++;
    }
    // Reached by a break or by running past the last child; in the latter case the node is
    // appended, which is where an offset equal to the parent's end offset goes.
    node.parent = parent;
    parent.children.add(index, node);
    // The sizes cached in the parent and its ancestors no longer count the new node; the split
    // text needs no reset, since a leaf's size is read from its text.
    parent.invalidate();
  }

  @Override
  public UndoManager getUndoManager() {
    return undoManager;
  }

  @Override
  public AuthorDocument getAuthorDocumentNode() {
    return this;
  }

  @Override
  public void setAttribute(String qName, AttrValue value, AuthorElement element) {
    element.setAttribute(qName, value);
  }

  @Override
  void write(StringBuilder out) {
    writeChildren(out);
  }

  /**
   * @return The document as XML text.
   */
  StringReader serialize() {
    StringBuilder out = new StringBuilder();
    write(out);
    return new StringReader(out.toString());
  }
}
