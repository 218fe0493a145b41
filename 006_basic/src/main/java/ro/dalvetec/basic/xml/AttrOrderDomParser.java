package ro.dalvetec.basic.xml;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.util.XMLAttributesImpl;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XNIException;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Version of DOMParser that sets the order of attributes to the respective nodes.
 *
 */
public class AttrOrderDomParser extends DOMParser {

  public static final String NOT_NORMALIZED_VALUES = "nnv";
  private static Logger logger = LogManager.getLogger(AttrOrderDomParser.class.getName());


  private boolean sortAttributes = false;

  private boolean preserveNotNormalizedAttributeValues = false;

  /**
   * @param sortAttributes If <code>false</code>, the attributes order is recorded on the nodes.
   * @param preserveNotNormalizedAttributeValues If <code>true</code>, the not normalized attribute values are recorded on the nodes.
   */
  public AttrOrderDomParser(boolean sortAttributes, boolean preserveNotNormalizedAttributeValues) {
    try {
      // Node expansion must not be deferred: the current-element-node property read in
      // startElement and the fCurrentNode used in endCDATA need real nodes built as parsing goes.
      setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);

      this.sortAttributes = sortAttributes;
      
      this.preserveNotNormalizedAttributeValues = preserveNotNormalizedAttributeValues;
    } catch (SAXException ex) {
      logger.warn(ex,ex);
    }
  }



  /**
   * Sets the order of attributes by recording the respective XML data.
   */
  @Override
  public void startElement(QName elementQName, XMLAttributes attrList,
      Augmentations augs) throws XNIException {

    // The superclass creates the element node first; only after that does the current-element-node
    // property point at this element.
    super.startElement(elementQName, attrList, augs);

    Node node = null;

    // Get the current element node
    try {
      node = (Node) getProperty("http://apache.org/xml/properties/dom/current-element-node");
    } catch (SAXException ex) {
      logger.warn(ex,ex);
    }

    int len = attrList.getLength();
    if (len != 0) {
      // The order is recorded only when attributes are not sorted, as the attribute names in the
      // order the parser reports them.
      if(!sortAttributes) {
		  String order[] = new String[len];
		  for(int i = 0; i < len; i++) {
			order[i] = attrList.getQName(i);
		  }
		  if(node != null) {
			BasicXmlUtil.setAttributesOrderData(node, order);
            if (logger.isDebugEnabled()) {
              logger.debug("Order for " + node.getNodeName() + " is : " + Arrays.asList(order));
            }
		  }
      }
      if (preserveNotNormalizedAttributeValues) {
        // One row per attribute: [0] is the qualified name and [1] the value before
        // attribute-value normalization.
        String[][] namesAndValues = new String[len][2];
        for(int i = 0; i < len; i++) {
          namesAndValues[i][0] = attrList.getQName(i); // attr name
          // The cast assumes the parser always passes an XMLAttributesImpl; any other
          // implementation would fail here with ClassCastException.
          namesAndValues[i][1] = ((XMLAttributesImpl) attrList).getNonNormalizedValue(i); // attr value
        }
        // Unlike the order data, this call has no null check on node, so it is reached even when
        // the current element node could not be obtained.
        BasicXmlUtil.setUserdata(node, NOT_NORMALIZED_VALUES, namesAndValues, null);
      }
    }
  }
  
  /**
   * When passing from un-deferred mode to deferred the CDATA information is lost.
   * The start/end CDATA events are thrown before the characters event that wraps the CDATA content.
   * Here we don't have any active CDATA node that we can restore so we make a new hollow CDATA node. This node 
   * will be kept until the end of the document. CDATA plugins will be able to recognize this node.
   * */
  @Override
  public void endCDATA(Augmentations augs) throws XNIException {
      // With no CDATA section open, an empty CDATA node is appended as a marker in place of the
      // usual end handling.
      if (!fDeferNodeExpansion && !fFilterReject && fCurrentCDATASection == null) {
          fInCDATASection = false;
          CDATASection cdataNode = fDocument.createCDATASection("");
          fCurrentNode.appendChild(cdataNode);
      } else {
          super.endCDATA(augs);
      }
  }
}
