package ro.dalvetec.basic.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.XMLConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;

/**
 * This class handles the prefix-namespace mappings for a document.
 * The class ProxyNamespaceMapping belongs to the internal API. Do not use it
 * in your customized implementation.
 */
@SkipObfuscate(classes = SkipLevel.NOT_SPECIFIED,
fields = SkipLevel.NOT_SPECIFIED,
methods = SkipLevel.PUBLIC)
public class ProxyNamespaceMapping implements Cloneable {

  /**
   * Logger for logging.
   */
  private static Logger logger = LogManager.getLogger(ProxyNamespaceMapping.class.getName());

  /**
   * Prefix list.
   */
  protected List<String> prefixes;

  /**
   * Namespace list.
   */
  protected List<String> namespaces;

  /**
   * Creates a new mapping using the mapping in the parameter node. Information is
   * taken from the node and its ancestors.
   * 
   * @param node The document node.
   */
    public ProxyNamespaceMapping(Node node) {
    prefixes = new ArrayList<String>(2);
    namespaces = new ArrayList<String>(2);
    // Bindings are collected from the node up to the root, and each is inserted at the front, so
    // ancestor declarations end up before descendant ones and nearer declarations win lookups.
    update(node);
  }

  /**
   * Creates a new empty mapping.
   */
  public ProxyNamespaceMapping() {
    prefixes = new ArrayList<String>(2);
    namespaces = new ArrayList<String>(2);
    // Initial mapping: "" -> ""
    addMapping("", "");
  }

  /**
   * Creates a new mapping using the mapping in the parameter.
   * 
   * @param prefixies
   *          The prefix bindings associated with the node.
   * @param namespaces
   *          The namespace bindings associated with the node.
   */
  protected ProxyNamespaceMapping(List<String> prefixies, List<String> namespaces) {
    this.prefixes = new ArrayList<String>(prefixies);
    this.namespaces = new ArrayList<String>(namespaces);
  }

  /**
   * Updates the prefix - namespace mapping list (clear old data).
   * 
   * @param node
   *          The node for which we take the mapping.
   */
  public void update(Node node) {
    prefixes.clear();
    namespaces.clear();

    Node pn = node;
    while (pn != null) {
      if ((pn.getNodeType() == Node.ELEMENT_NODE) && (pn.hasAttributes())) {
        NamedNodeMap attrs = pn.getAttributes();
        if (attrs != null) {
          int len = attrs.getLength();
          for (int i = 0; i < len; i++) {
            Attr attr = (Attr) attrs.item(i);
            String name = attr.getNodeName();
            if (name.startsWith("xmlns")) {
              String prefix;
              if (name.length() == 5) {
                prefix = XMLConstants.DEFAULT_NS_PREFIX;
              } else {
                // Drops "xmlns:"; for example "xmlns:xs" gives the prefix "xs".
                prefix = name.substring(6);
              }
              // Inserting at index 0 also reverses attributes within one element; duplicate
              // prefixes on one element cannot occur in well-formed XML.
              prefixes.add(0, prefix);
              namespaces.add(0, attr.getValue());
            }
          }
        }
      }
      pn = pn.getParentNode();
    }

    // Defaults
    prefixes.add(0, XMLConstants.DEFAULT_NS_PREFIX);
    namespaces.add(0, XMLConstants.NULL_NS_URI);
  }

  /**
   * Adds a prefix-namespace mapping.
   * 
   * @param prefix The prefix.
   * @param namespace The namespace.
   */
  public void addMapping(String prefix, String namespace) {
    if (logger.isDebugEnabled()) {
      logger.debug("Add proxy namespace mapping: '" + prefix + "' - '" + namespace + "'");
    }
    if (prefix == null) {
      throw new IllegalArgumentException("Proxy cannot be null");
    }
    if (namespace == null) {
      throw new IllegalArgumentException("Namespace cannot be null");
    }
    prefixes.add(prefix);
    namespaces.add(namespace);
  }

  /**
   * Returns the namespace for an attribute with the given prefix.
   * The XML specification states that the default namespace is not applied to
   * attributes that don't define a prefix.
   * 
   * @param prefix The prefix for which the URI is requested. Can be {@code null} or empty
   * @return The defined URI or {@code null} if there is no defined URI.
   */
  public String getNamespaceForAttributePrefix(String prefix) {
	  if (prefix == null || XMLConstants.DEFAULT_NS_PREFIX.equals(prefix)) {
		  // An attribute without a prefix is in no namespace, so the empty URI is returned instead
		  // of the default namespace.
		  return XMLConstants.NULL_NS_URI;
	  } else {
	    return getNamespaceForPrefix(prefix);
	  }
  }
  
  /**
   * Returns the namespace for the given prefix.
   * 
   * @param prefix
   *          The prefix for which the namespace is returned.
   * @return The namespace for prefix or null if no namespace is associated with this
   *         prefix.
   */
  public String getNamespaceForPrefix(String prefix) {
    if (prefix == null) {
      prefix = XMLConstants.DEFAULT_NS_PREFIX;
    }
    
    // The xml and xmlns prefixes are bound by the XML namespaces rules and cannot be overridden,
    // so they are answered before the list is searched.
    if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
        return XMLConstants.XML_NS_URI;
    } else if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
        return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
    }
    
    int len = prefixes.size();

    // Parse the prefixes in reverse order.
    String namespace = null;
    // Scanning from the end returns the most recent binding, which shadows earlier ones for the
    // same prefix.
    for (int i = len - 1; i >= 0; i--) {
      if (prefixes.get(i).equals(prefix)) {
        namespace = namespaces.get(i);
        break;
      }
    }

    return namespace;
  }

  /**
   * Returns an array of proxies that are mapped to the given namespace.
   * 
   * @param namespace The namespace for which the associated prefixes are returned.
   * @return Rhe proxies corresponding to prefix or an empty array if no proxy is associated
   *         with the namespace.
   */
  public String[] getPrefixesForNamespace(String namespace) {
    return getPrefixesForNamespace(namespace, true);
  }
  
  /**
   * Returns the prefix for the namespace URI passed as parameter.
   * 
   * @param namespace
   *          The URI for which the prefix is wanted.
   * @return The prefix for the parameter URI or the first one if there are more, null if there are no prefixes for this
   *         namespace.
   */
  public String getPrefixForNamespace(String namespace) {
    // default should be ""
    return getPrefixForNamespace(namespace, true);
  }

  /**
   * Returns the prefix for the namespace URI passed as parameter.
   * 
   * @param namespace
   *          The URI for which the prefix is wanted.
   * @return The prefix for the parameter URI or the first one if there are more, null if there are no prefixes for this
   *         namespace. The result can't be the default namespace.
   */
  public String getPrefixForAttributeNamespace(String namespace) {
    // No default namespace for attribute
    return getPrefixForNamespace(namespace, false);
  }

  /**
   * Returns the prefix for the namespace URI passed as parameter.
   * 
   * @param namespace
   *          The URI for which the prefix is wanted.
   * @param allowDefault
   *          If the default '' and the empty string should be taken into consideration
   * @return The prefix for the parameter URI or the first one if there are more, null if there are no prefixes for this
   *         namespace.
   */
  protected final String getPrefixForNamespace(String namespace, boolean allowDefault) {
    if (namespace == null) {
      namespace = XMLConstants.NULL_NS_URI;
    }
    
    if (XMLConstants.XML_NS_URI.equals(namespace)) {
      return XMLConstants.XML_NS_PREFIX;
    } else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespace)) {
      return XMLConstants.XMLNS_ATTRIBUTE;
    }
    
    int len = prefixes.size();

    // Parse the prefixes in reverse order.
    String proxy = null;
    for (int i = len - 1; i >= 0; i--) {
      if ((namespaces.get(i)).equals(namespace)) {        
        proxy = prefixes.get(i);
        // A namespace match counts only if its prefix is not rebound later; for example with
        // [a->X, a->Y], asking for X yields null because "a" now means Y.
        if (prefixes.lastIndexOf(proxy) == i // Be sure the prefix is not redefined by a later mapping
            && (allowDefault || proxy != null && !XMLConstants.DEFAULT_NS_PREFIX.equals(proxy))) {
          break;
        }
        proxy = null;
      }
    }

    return proxy;
  }
  
  /**
   * Returns all the prefixes for the parameter namespace.
   * @param namespace The namespace.
   * @param allowDefault If the default '' and the empty string should be taken into consideration
   * @return The String array or an empty String array.
   */
  protected final String[] getPrefixesForNamespace(String namespace, boolean allowDefault) {
    if (namespace == null) {
      namespace = XMLConstants.NULL_NS_URI;
    }
    
    if (XMLConstants.XML_NS_URI.equals(namespace)) {
      return new String[] {XMLConstants.XML_NS_PREFIX};
    }
    
    List<String> prefixes4Namespace = new ArrayList<String>();
    int len = prefixes.size();

    // Parse the prefixes in reverse order.
    String proxy = null;
    // Unlike getPrefixForNamespace, prefixes later rebound to another namespace are still listed,
    // and a prefix bound twice to this namespace appears twice.
    for (int i = len - 1; i >= 0; i--) {
      if (namespaces.get(i).equals(namespace)) {
        proxy = prefixes.get(i);
          if (allowDefault || (proxy != null && !XMLConstants.DEFAULT_NS_PREFIX.equals(proxy))) {
            prefixes4Namespace.add(proxy);
          }
        proxy = null;
      }
    }

    return prefixes4Namespace.toArray(new String[] {});
  }

  /**
   * Removes the mapping that corresponds to a proxy.
   * 
   * @param prefix
   *          The proxy
   */
  public void removeByPrefix(String prefix) {
    int len = prefixes.size();

    // Parse the prefixes in reverse order.
    for (int i = len - 1; i >= 0; i--) {
      if (prefixes.get(i).equals(prefix)) {
        prefixes.remove(i);
        namespaces.remove(i);
        break;
      }
    }
  }

  /**
   * Removes the mapping that corresponds to a namespace.
   * Only the most recently added binding of the given namespace is removed.
   * 
   * @param namespace The namespace
   */
  public void removeByNamespace(String namespace) {
    int len = prefixes.size();

    // Parse the prefixes in reverse order.
    for (int i = len - 1; i >= 0; i--) {
      if (namespaces.get(i).equals(namespace)) {
        prefixes.remove(i);
        namespaces.remove(i);
        break;
      }
    }
  }

  /**
   * Resets the mapping list.
   */
  public void clear() {
    namespaces.clear();
    prefixes.clear();
    // Reset to initial mapping: "" -> ""
    addMapping("", "");
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(hashCode());
    Iterator<String> prefixIter = prefixes.iterator();
    Iterator<String> namespaceIter = namespaces.iterator();
    while (prefixIter.hasNext() && namespaceIter.hasNext()) {
      String prefix = prefixIter.next();
      String namespace = namespaceIter.next();
      buf.append("'" + prefix + "'-'" + namespace + "',  ");
    }
    return buf.toString();
  }

  /**
   * Removes the last added mapping.
   */
  public void removeLastMapping() {
    // Throws IndexOutOfBoundsException when the mapping is empty.
    namespaces.remove(namespaces.size() - 1);
    prefixes.remove(prefixes.size() - 1);
  }

  /**
   * Gets the list containing all namespace bindings associated with a node. The
   * prefixes bindings are associated indirectly with a document node by being
   * associated with the elements in that document. The list contains no
   * duplicate namespace bindings.
   * The empty string namespace is excluded
   * 
   * @return The used namespaces.
   */
  public Set<String> getNamespaces() {
    // LinkedHashSet keeps the first-occurrence order and drops duplicate namespaces.
    Set<String> set = new LinkedHashSet<String>();
    set.addAll(namespaces);
    set.remove("");
    return set;
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    // The constructor copies both lists, so changes to the clone do not reach this mapping.
    return new ProxyNamespaceMapping(prefixes, namespaces);
  }

  /**
   * Get the defined prefixes
   * 
   * @return The list containing the defined proxies
   */
  public List<String> getProxies() {
    // The live internal list is returned; changing it without changing namespaces breaks the
    // parallel-list pairing.
    return prefixes;
  }

  /**
   * Remove from the current prefix to namespace mappings the mappings that 
   * already exist (defined) in the set of mappings from an ancestor.
   * 
   * @param prefixNamespaceMapping The set of prefix and namespace mappings, used
   *        for removing any mappings from the current set of mappings.
   * @return The current set of prefix - namespace mappings as a difference with the parameter set.
   */
  public <T extends ProxyNamespaceMapping> T getMappingsFromAncestor(ProxyNamespaceMapping prefixNamespaceMapping) {
    // Create the difference
    @SuppressWarnings("unchecked")
    T diff = (T) createProxyNamespaceMapping();
    // The new instance starts with the default binding "" -> "", which must be removed so the
    // result holds only real differences.
    diff.namespaces.clear();
    diff.prefixes.clear();
    
  // Compute the difference between the current mapping and the parent mapping
    Set<String> proxiesSet = new TreeSet<String>();
    proxiesSet.addAll(prefixes);

    Iterator<String> i = proxiesSet.iterator();
    while (i.hasNext()) {
      String proxy = i.next();
      String ns1 = getNamespaceForPrefix(proxy);
      String ns2 = prefixNamespaceMapping.getNamespaceForPrefix(proxy);
      
      boolean namespacesAreEqual = (ns1 == null && ns2 == null) ||  (ns1 != null && ns2 != null && ns1.equals(ns2));

      if (!namespacesAreEqual) {
        // A prefix is kept when it resolves to a different URI in the ancestor, or is unknown
        // there.
        diff.addMapping(proxy, ns1);
      }
    }
    return diff;
  }

  /**
   * Create a new empty ProxyNamespaceMapping
   * Can be overridden by child classes
   * 
   * @return A new instance of ProxyNamespaceMapping.
   */
  protected ProxyNamespaceMapping createProxyNamespaceMapping() {
    return new ProxyNamespaceMapping();
  }


  
  /**
   * Replaces the prefix, if there is any, of the namespace with prefix.
   * 
   * @param namespace          The namespace to search the prefix.
   * @param prefix             The new prefix.
   */
  public void updateNamespaceProxyMapping(String namespace, String prefix) {
    // Only an existing namespace is rebound; its most recent binding is replaced by a new one at
    // the end, where it takes precedence.
    if (namespaces.contains(namespace)) {
      removeByNamespace(namespace);
      addMapping(prefix, namespace);
    }
  }
}
