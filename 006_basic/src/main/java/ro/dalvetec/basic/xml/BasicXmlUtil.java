package ro.dalvetec.basic.xml;

import org.apache.xerces.util.XMLChar;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * Basic XML utilities.
 */
public class BasicXmlUtil {

  /**
   * The user data key under which the order of an element's attributes is kept.
   */
  private static final String ATTRIBUTES_ORDER = "attributesOrder";

  /**
   * Private constructor.
   */
  private BasicXmlUtil() {
  }

  /**
   * Keeps the order of the attributes on the element, as user data.
   * 
   * @param node The element.
   * @param order The attribute names, in order.
   */
  public static void setAttributesOrderData(Node node, String[] order) {
    setUserdata(node, ATTRIBUTES_ORDER, order, null);
  }

  /**
   * Sets user data on a node.
   * 
   * @param node The node. If <code>null</code> nothing is done.
   * @param key The key.
   * @param data The data.
   * @param handler The handler called when the node is cloned, imported or renamed, may be <code>null</code>.
   */
  public static void setUserdata(Node node, String key, Object data, UserDataHandler handler) {
    if (node != null) {
      node.setUserData(key, data, handler);
    }
  }

  /**
   * @param name The name.
   * @return <code>true</code> if the name is an XML qualified name: a name without colon, or a
   * prefix and a local name without colon, separated by one colon.
   */
  public static boolean isValidQName(String name) {
    int colon = name.indexOf(':');
    if (colon == -1) {
      return XMLChar.isValidNCName(name);
    }
    return XMLChar.isValidNCName(name.substring(0, colon)) && XMLChar.isValidNCName(name.substring(colon + 1));
  }

  /**
   * Escapes a text for use inside a double-quoted attribute value.
   * 
   * @param value The text.
   * @return The escaped text.
   */
  public static String escapeAttributeValue(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }
}
