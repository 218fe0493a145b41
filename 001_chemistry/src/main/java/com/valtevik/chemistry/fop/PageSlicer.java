package com.valtevik.chemistry.fop;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ro.dalvetec.basic.util.Equaler;

/**
 * Merges the consecutive 'page-sequence's of the CSS document whose content
 * can be merged, reducing the total number of 'page-sequence's.
 * <br><br>
 * Conditions for merging are:
 * <ol>
 * <li>consecutive slices have matching markup, which can be merged up to the
 * smallest depth of content;</li>
 * <li>the matching elements of the second slice are marked as synthetic.</li>
 * </ol>
 * <br>
 * Afterwards, the page break attributes between the matching slices of the
 * remaining 'page-sequence's are removed.
 */
public class PageSlicer implements StreamTransformer {

  /**
   * Logger for logging.
   */
  private static final Logger LOG = LoggerFactory.getLogger(PageSlicer.class);

  /**
   * Merges the page sequences that can be merged, removes the page breaks
   * between matching slices and the synthetic markers.
   * 
   * @param ssource Stream source.
   * @return Output stream source.
   * 
   * @throws TransformException If a problem occurs.
   */
  @Override
  public StreamSource transform(StreamSource ssource) throws TransformException {
    // Both the byte stream and the reader are handed to the parser; by the SAX rules the character
    // stream wins when the source carries one, and the system id lets relative references resolve.
    try {
      InputSource inSource = new InputSource(ssource.getSystemId());
      inSource.setByteStream(ssource.getInputStream());
      inSource.setCharacterStream(ssource.getReader());

      // Attributes to ignore when copying (for merging the slices separated by page breaks).
      Collection<String> ignoredAttributes = Arrays.asList("page");

      DocumentBuilderFactory parserFactory = 
          DocumentBuilderFactory.newInstance();
      // Secure processing caps entity expansion and similar limits while parsing the CSS document.
      parserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // Namespace awareness is required, because every lookup below matches elements and
      // attributes by the CSS namespace and local name.
      parserFactory.setNamespaceAware(true);

      DocumentBuilder parserBuilder = parserFactory.newDocumentBuilder();
      Document doc = parserBuilder.parse(inSource);

      Element top = doc.getDocumentElement();
      // Merging changes which sequences are adjacent, so passes repeat until one pass makes no
      // merge.
      boolean ready = false;

      // Each pass re-reads the live list of page sequences, because a merge removes the first
      // sequence of a pair.
      while (!ready) {
        ready = true;
        
        // Get all the page sequences.
        NodeList pageSequences = 
              top.getElementsByTagNameNS("http://www.w3.org/1998/CSS", ChemistryConstants.PAGE_SEQUENCE);
        // We proceed by merging pairs of PSs.
        for (int i = pageSequences.getLength() - 2; i >= 0; i--) {
          // The pairs are walked from the end backwards, so removing ps1 at index i leaves the
          // indexes below i untouched during this pass.
          Element ps1 = (Element) pageSequences.item(i);
          Element ps2 = (Element) pageSequences.item(i + 1);
          
          // Check for merging.
          if (canMerge(ps1, ps2)) {
            // Copy first's attributes to the second:
            copyAttributes(ps1, ps2, ignoredAttributes);

            // Merge the content of the first into the second.
            mergeSlices(ps1, ps2);
            
            // canMerge and mergeSlices use the same descent, so a merge that is approved removes
            // ps1 and the loop always ends. If mergeSlices hits a conflict, ps1 stays and the flag
            // keeps the loop going.
            ready = false;
          }
        }
      }
      
      // This runs only after the merging has settled, so the breaks are removed between the
      // sequences that could not be merged.
      NodeList pageSequences = 
              top.getElementsByTagNameNS("http://www.w3.org/1998/CSS", ChemistryConstants.PAGE_SEQUENCE);
        // We proceed by checking the page breaks between pairs of PSs.
        for (int i = pageSequences.getLength() - 2; i >= 0; i--) {
          Element ps1 = (Element) pageSequences.item(i);
          Element ps2 = (Element) pageSequences.item(i + 1);
          
          // describeElement builds its strings only when debug logging is enabled.
          if (LOG.isDebugEnabled()) {
            LOG.debug("Check the page breaks:\n{}\n{}", describeElement(ps1), describeElement(ps2));
          }
          
          // Remove the page break attributes between the matching slices.
          removePageBreaks(ps1, ps2);
        }

      // Cleanup.
      clearSyntheticMarkers(top);
      
      // Serialize the document through an identity stylesheet.
      Transformer t = XsltTransformers.createTransformer(new ByteArrayInputStream(ChemistryConstants.COPY_OF_STYLESHEET.getBytes("UTF-8")), "");
      
      // The result goes out as a reader over an in-memory string, so the whole document is held in
      // memory. The system id is kept so that later stages resolve against the same base.
      StringWriter sw = new StringWriter();
      StreamResult sr = new StreamResult(sw);
      t.transform(new DOMSource(doc), sr);
      StreamSource result = new StreamSource();
      result.setReader(new StringReader(sw.toString()));
      result.setSystemId(ssource.getSystemId());
      
      return result;
    } catch (Exception e) {
      // Parse, configuration and serialization failures are all wrapped into one
      // TransformException that keeps the cause.
      throw new TransformException("Cannot slice the document by pages: " + e, e);
    }
  }

  /**
   * Remove all synthetic markers from the CSS tree.
   * @param root Root element to clear.
   */
  private void clearSyntheticMarkers(Element root) {
    // The marker is removed at every level, because it matters only while pairs are being matched
    // and must not reach the output.
    root.removeAttributeNS("http://www.w3.org/1998/CSS", ChemistryConstants.SYNTHETIC);
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        clearSyntheticMarkers((Element) n);
      }
    }
  }

  /**
   * Merge two consecutive 'page-sequence's. Copy the attributes and the
   * mergeable content from the first to the second, level by level, then
   * destroy the first.
   * 
   * @param ps1 Page sequence to copy from.
   * @param ps2 Page sequence to copy to.
   */
  private void mergeSlices(Element ps1, Element ps2) {
    try {
      // The first sequence's chain is walked up to its end, and el2 follows it level by level.
      // copyAttributes skips a null el2, and findSoleChild would fail on one.
      Element el1 = findSoleChild(ps1, true);
      Element el2 = findSoleChild(ps2, false);

      // Descend to the deepest common level.
      while (el1 != null) {
        
        // Copy the attributes from first to second.
        copyAttributes(el1, el2, null);
        
        // Copy the mergeable content from element #1 to #2.
        moveMergeableContent(el1, el2);
        
        if (LOG.isDebugEnabled()) {
          LOG.debug("Merged >> {} {}", describeElement(el1), describeElement(el2));
        }
        
        // Going one level deeper on both sides keeps the pairs at the same depth. The walk stops
        // when the first chain ends, which canMerge has already checked.
        el1 = findSoleChild(el1, true);
        el2 = findSoleChild(el2, false);
      }
      // ps1 is removed only when the whole descent has finished. On a conflict it stays in place,
      // although the levels already copied keep their changes.
      ps1.getParentNode().removeChild(ps1);
    } catch (MergeConflictException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Cannot be merged {} {}", describeElement(ps1), e.getMessage());
      }
    }
  }

  /**
   * Copy the attributes from first to second element.
   * 
   * @param el1 Copy from.
   * @param el2 Copy to.
   * @param names Names to be ignored.
   */
  private void copyAttributes(Element el1, Element el2, Collection<String> names) {
    if (el2 != null) {
      NamedNodeMap atts1 = el1.getAttributes();
      // Attributes go in through setAttributeNS, so a namespaced attribute that el2 already has is
      // overwritten by the value from el1.
      int s = atts1.getLength();
      for (int i = 0; i < s; i++) {
        Attr att1 = (Attr) atts1.item(i);
        // Names are compared by qualified node name, such as "page", and not by the namespace URI.
        if (names == null || !names.contains(att1.getNodeName())) {
          el2.setAttributeNS(
                  att1.getNamespaceURI(), att1.getName(), att1.getValue());          
        }
      }
    }
  }
  
  /**
   * Copy clones of the string set and meta elements from the first element
   * into the second one.
   * @param el1 Element to copy from.
   * @param el2 Element to copy to.
   */
  private void moveMergeableContent(Element el1, Element el2) {
    // The search is deep, but only the direct children are taken: the deeper ones are copied
    // when their own level is merged.
    NodeList cssElements = el1.getElementsByTagNameNS("http://www.w3.org/1998/CSS", "*");

    // Place the nodes before the first element.
    Element firstSibling = null;
    try {
      // The clones go before el2's sole content child, so they sit ahead of the content at that
      // level. They are appended when el2 has no such child.
      firstSibling = findSoleChild(el2, false);
    } catch (MergeConflictException e) {
      // Should not happen.
      LOG.error(e.getMessage(), e);
    }
    for (int j = 0, len = cssElements.getLength(); j < len; j++) {
      Element cssElement = (Element) cssElements.item(j);
      // Only the strings or meta are mergeable
      if (cssElement.getParentNode() == el1 && isStringSetOrMeta(cssElement)) {
        // Deep clones are inserted. The originals stay with el1 until ps1 is removed.
        Node clone = cssElement.cloneNode(true);
        if (firstSibling != null) {
          el2.insertBefore(clone, firstSibling);
        } else {
          el2.appendChild(clone);
        }
      }
    }
  }

  /**
   * @return true if the page sequences ps1 and ps2 can be merged; false
   * otherwise.
   * 
   * @param ps1 First page sequence.
   * @param ps2 Second page sequence.
   */
  private boolean canMerge(Element ps1, Element ps2) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Check for merging:\n{}\n{}", describeElement(ps1), describeElement(ps2));
    }
    boolean match = false;
    try {
      Element el1 = findSoleChild(ps1, true);
      Element el2 = findSoleChild(ps2, false);
      
      // We descend together from the two nodes, while the nodes have the same
      // name and the second one is synthetic.
      while (el1 != null && el2 != null && Equaler.verifyEquals(el1.getLocalName(), el2.getLocalName()) && el2.getAttributeNS("http://www.w3.org/1998/CSS", ChemistryConstants.SYNTHETIC).length() > 0) {

        if (LOG.isDebugEnabled()) {
          LOG.debug("Ok merging:\n{}\n{} >> {}", describeElement(el1), describeElement(el2), el2.getAttributeNS("http://www.w3.org/1998/CSS", ChemistryConstants.SYNTHETIC));
        }

        el1 = findSoleChild(el1, true);
        el2 = findSoleChild(el2, false);
      }
      
      // The merge is allowed only when the first chain is used up. An empty ps1 matches right
      // away, but a mismatch found earlier does not.
      if (el1 == null) {
        match = true;
      }
    } catch (MergeConflictException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Cannot be merged {} {}", describeElement(ps1), e.getMessage());
      }
    }

    if (match) {
      LOG.debug("Can be merged");
    } else {
      LOG.debug("Cannot be merged");
    }
    
    return match;
  }


  /**
   * Describe an element.
   * @param element Element to describe.
   * @return A string.
   */
  private String describeElement(Element element) {
    StringBuilder sb = new StringBuilder();
    sb.append("<").append(element.getLocalName());
    NamedNodeMap atts = element.getAttributes();
    for (int i = 0; i < atts.getLength(); i++) {
      sb.append(" ")
              .append(atts.item(i).getLocalName())
              .append("=").append(atts.item(i).getNodeValue());
    }
    sb.append(">");
    return sb.toString();
  }

  /**
   * Look only for element, descending the sole element child. String set and
   * meta elements and white space are skipped.
   * 
   * @param node Node to be searched among.
   * @param relaxed Not used by the lookup.
   * 
   * @return Null if no child or the node available.
   * 
   * @throws MergeConflictException If there is more than one element child or
   * non white space text.
   */
  private Element findSoleChild(
          Element node,
          boolean relaxed) throws MergeConflictException {
    Element result = null;
    
    // String-set and meta elements, comments and processing instructions are skipped.
    // Whitespace-only text is also skipped.
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
          switch (n.getNodeType()) {
            case Node.ELEMENT_NODE:
              // A second content child makes the chain ambiguous, so the lookup fails instead of
              // picking one.
              if (!isStringSetOrMeta(n)) {
                if (result == null) {
                  result = (Element) n;
                } else {
                  if (LOG.isDebugEnabled()) {
                    LOG.debug("The element {} has sibling element {}", describeElement(result), describeElement((Element) n));
                  }
                  throw new MergeConflictException();
                }
              }
              break;

            case Node.TEXT_NODE:
              // Any text that is not blank blocks a sole-child chain, even when no element has
              // been found yet.
              if (n.getNodeValue().trim().length() != 0) {
                if (result != null && LOG.isDebugEnabled()) {
                  LOG.debug("The element {} has text siblings.", describeElement(result));
                }
                throw new MergeConflictException();
              }
              break;

            default:
              break;
          }
    }
    
    return result;
  }
  
  /**
   * Determines if the node is a string set or a meta elements.
   * @param n Node to check.
   * @return <code>true</code> if the node is a string set or a meta elements.
   */
  private boolean isStringSetOrMeta(Node n) {
    // Elements outside the CSS namespace, or with a null namespace, never count.
    return "http://www.w3.org/1998/CSS".equals(n.getNamespaceURI()) &&
            (ChemistryConstants.STRING_SET.equals(n.getLocalName()) ||
            n.getLocalName().startsWith(ChemistryConstants.OXY_PDF_META));
  }

  /**
   * Removes the page break attributes between the matching slices of two
   * page sequences.
   * 
   * @param ps1 First page sequence.
   * @param ps2 Second page sequence.
   */
  private void removePageBreaks(Element ps1, Element ps2) {
    Element el1 = null;
    Element el2 = null;
    try {
      el1 = findSoleChild(ps1, true);
      el2 = findSoleChild(ps2, false);

      // We descend together from the two nodes, while the nodes have the same
      // name and the second one is synthetic.
      while (el1 != null && el2 != null && Equaler.verifyEquals(el1.getLocalName(), el2.getLocalName()) && el2.getAttributeNS("http://www.w3.org/1998/CSS", ChemistryConstants.SYNTHETIC).length() > 0) {
        
        if (LOG.isDebugEnabled()) {
          LOG.debug("Matched:\n{}\n{} >> {}", describeElement(el1), describeElement(el2), el2.getAttributeNS("http://www.w3.org/1998/CSS", ChemistryConstants.SYNTHETIC));
        }

        // Remove the break markers.
        if (el1.getAttributeNS("http://www.w3.org/1998/CSS", "page-break-after") != null) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Removing attribute 'pb-after' from first element.");          
          }
          el1.removeAttributeNS("http://www.w3.org/1998/CSS", "page-break-after");
        }
        if (el2.getAttributeNS("http://www.w3.org/1998/CSS", "page-break-before") != null) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Removing attribute 'pb-before' from second element.");
          }
          el2.removeAttributeNS("http://www.w3.org/1998/CSS", "page-break-before");
        }

        el1 = findSoleChild(el1, true);
        el2 = findSoleChild(el2, false);
      }
    } catch (MergeConflictException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Cannot check for page breaks: {} {}", describeElement(ps1), e.getMessage());
      }
    }
  }

  /**
   * Represents case when PageSequences should not be merged.
   */
  private static class MergeConflictException extends Exception {
    // Empty
  }
}
