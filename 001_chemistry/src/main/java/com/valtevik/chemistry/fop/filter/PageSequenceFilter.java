/*
 * Wraps the document in css:root and divides it into page sequences as SAX events pass through.
 * Each start element is recorded on the superclass element stack, together with its page name and
 * its table and change bar flags. The root, and block, inline or table elements outside tables,
 * may start a new sequence. Before one starts, open elements are ended, the previous sequence is
 * closed, and the elements are reopened inside the new sequence. When the root ends and the stack
 * empties, the last sequence and css:root are closed.
 */
package com.valtevik.chemistry.fop.filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Filter that inserts the root element and the page sequences into the event
 * stream.
 */
public class PageSequenceFilter extends AbstractPageSequenceFilter {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(PageSequenceFilter.class);
  
  /**
   * Constructor.
   * 
   * @param parent Parent of the filter.
   */
  public PageSequenceFilter(XMLReader parent) {
    super(parent);
  }

  /**
   * End element processing.
   */
  @Override
  public void endElement(String namespaceURI, String localName, String qName)
          throws SAXException {
    // The element's end is emitted before the pop, so the root's end tag precedes the closing page
    // sequence and css:root.
    emitEnd(namespaceURI, localName, qName);
    popElement();
    // An empty stack means the document root just ended.
    if (!hasElement()) {
      logger.debug("No element left, closing the page sequence and root.");
      closePageSequence();
      emitEnd("http://www.w3.org/1998/CSS", "root", "css:root");
      closeOpenElements();
    }
  }

  /**
   * Start element processing.
   */
  @Override
  public void startElement(String namespaceURI, String localName, String qName,
          Attributes attrs) throws SAXException {
    // display, read from the CSS namespace, decides both table tracking and which elements may
    // start a page sequence.
    String display = attrs.getValue("http://www.w3.org/1998/CSS", "display");
    ElementEntry element = new ElementEntry(namespaceURI, localName, qName,
            attrs);
    logger.debug("===================================================");
    logger.debug("Start element {}", element);
    ElementEntry parentElement = currentElement();
    // No parent means the document root, so css:root is emitted before the first page sequence
    // opens and encloses it.
    if (parentElement == null) {
      // Emit css:root
      emitStart("http://www.w3.org/1998/CSS", "root", "css:root", new AttributesImpl());
    }
    // inTable is inherited down the tree, so nothing inside a table reaches the page sequence
    // logic below.
    element.inTable = (parentElement != null && parentElement.inTable)
            || "table".equals(display);
    element.startsChangebar = display != null
            && display.equals("-oxy-changebar-start");
    element.endsChangebar = display != null
            && display.equals("-oxy-changebar-end");
    // Other elements skip applyPage, so their pageName stays unset.
    if (parentElement == null || (!parentElement.inTable
            && ("table".equals(display) || "block".equals(display)
                    || "inline".equals(display)))) {
      applyPage(attrs, element, parentElement);
      boolean pageGroupEnabled = consumePageGroupFlag(element);
      boolean restOfSequence = consumeRestOfSequence(element);
      int initialPageNum = getInitialPageNumber(attrs);
      // A sequence starts at the root, at an oxy-page-group of "start", or when an initial page
      // number is given (-1 means none). A changed page name alone starts none.
      boolean newPageSequence = parentElement == null
              || pageGroupEnabled || initialPageNum != -1;
      // Close previous
      if (newPageSequence) {
        // Open elements must end before the sequence can close; they are restarted in the new
        // sequence when closeOpenElements reports there were some.
        boolean reopenElements = closeOpenElements();
        // Close previous current page sequence
        if (hasElement()) {
          // The stack is empty only for the root, which has no earlier sequence to close.
          closePageSequence();
        }
        // Open new
        openPageSequence(element.pageName, initialPageNum, restOfSequence);
        // Reopen the closed elements
        if (reopenElements) {
          reopenElements();
        }
      }
    }
    if (element.endsChangebar) {
      ensureChangebarStart();
    }

    // Emit the current element
    emitStart(namespaceURI, localName, qName, element.attributes);
    // Pushed after emitting, so currentElement above still returned the parent.
    pushElement(element);
  }

  private void applyPage(Attributes attrs, ElementEntry element,
          ElementEntry parent) {
    // css:page is removed so it is not emitted with the element; without it the parent's page name
    // is inherited, so a block under a named section takes that name.
    int index = element.attributes.getIndex("http://www.w3.org/1998/CSS", "page");
    if (index != -1) {
      String pageName = attrs.getValue(index);
      logger.debug("Page {} for {}", pageName, element);
      element.attributes.removeAttribute(index);
      element.pageName = pageName;
    } else if (parent != null) {
      element.pageName = parent.pageName;
    }
  }

  private boolean consumePageGroupFlag(ElementEntry element) {
    boolean result = false;
    // The attribute is removed whatever its value; only "start" yields true.
    int index = element.attributes.getIndex("http://www.w3.org/1998/CSS", "oxy-page-group");
    if (index != -1) {
      String pageGroup = element.attributes.getValue(index);
      result = "start".equals(pageGroup);
      element.attributes.removeAttribute(index);
    }
    return result;
  }

  private boolean consumeRestOfSequence(ElementEntry element) {
    boolean result = false;
    // Same pattern: always removed when present, true only for "rest"; the result goes to
    // openPageSequence.
    int index = element.attributes.getIndex("http://www.valtevik.com/chemistry/extensions/fop", "rest-of-sequence");
    if (index != -1) {
      String restOfSequence = element.attributes.getValue(index);
      result = "rest".equals(restOfSequence);
      element.attributes.removeAttribute(index);
    }
    return result;
  }
}
