/*
 * Splits the character content of preformatted FO blocks into one fo:block per line, so each
 * source line break becomes a block boundary. When a block whose own or parent attributes are
 * preformatted starts, a wrapping fo:block is opened inside it. At every newline the filter ends
 * the elements still open inside it, closes that wrapper, opens a new one and restarts those
 * elements. A local element stack mirrors every open element so the parent's attributes can be
 * checked. A depth counter tracks nesting inside the preformatted block, and the superclass list
 * holds the elements to replay.
 */
package com.valtevik.chemistry.fop.filter;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Splits the text of preformatted blocks on line breaks, wrapping each line
 * in its own fo:block.
 */
public class BlockWrappingFilter extends ElementStackFilter
        implements LexicalHandler {
  
  /**
   * No attributes instance.
   */
  private static final AttributesImpl emptyAttributes = new AttributesImpl();

  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(BlockWrappingFilter.class);

  /**
   * BLOCK qName.
   */
  private static final String FO_BLOCK_QNAME = "fo:block";
  
  /**
   * Namespace, local name and qName are used together for every synthetic fo:block start and end
   * this filter emits.
   */
  private static final String BLOCK_LOCAL_NAME = "block";

  private static final String FO_NAMESPACE = "http://www.w3.org/1999/XSL/Format";
  /**
   * Depth under which we have at least a block.
   */
  private int depth = 0;

  /**
   * List block current depth.
   */
  private int listBlockDepth = 0;
  /**
   * Element stack.
   */
  private ArrayList<ElementEntry> elementStack = new ArrayList<>();
  
  /**
   * True, if the current line has at least a text node.
   */
  private boolean lineHasText;
  /**
   * Reusable space character array.
   */
  private static final char [] SPACE = new char [] { ' ' };
  
  /**
   * Constructor.
   * 
   * @param parent Original parent.
   */
  public BlockWrappingFilter(XMLReader parent) {
    // Reopened FO elements get no css:synthetic marker, which FOP would reject.
    super(parent);
    addSynthetic = false;
  }

  /**
   * Element end.
   */
  @Override
  public void endElement(String namespaceURI, String localName, String qName)
          throws SAXException {
    logger.debug("End element {} at depth {}", localName, depth);
    // elementStack mirrors every open element, inside preformatted blocks or not, so it is popped
    // unconditionally; startElement relies on its top entry being the parent.
    if (!elementStack.isEmpty()) {
      // Pop the last element
      elementStack.remove(elementStack.size() - 1);
    }
    // depth counts the preformatted block itself as 1 plus each element nested in it; a pre block
    // holding one fo:inline reaches 2.
    if (depth > 0) {
      
      // Nested elements were pushed on the superclass list that closeOpenElements and
      // reopenElements replay at each line break, so an ending one must leave it.
      if (hasElement()) {
        ElementEntry last = popElement();
        logger.debug(" Remove from split list {}", last.localName);
      }
      
      if ("list-block".equals(localName)) {
        listBlockDepth--;
      }
      
      // Depth 1 means the preformatted block itself is ending, so the wrapper of its last line is
      // closed before the block's own end; it is closed directly, without closeBlock's space
      // check.
      if (depth == 1) {
        logger.debug("   Close final, on parent {}", localName);
        super.endElement(FO_NAMESPACE, BLOCK_LOCAL_NAME, FO_BLOCK_QNAME);
        depth--;
      } else {
        depth--;
      }
    }
    super.endElement(namespaceURI, localName, qName);
  }

  /**
   * Start element.
   */
  @Override
  public void startElement(String namespaceURI, String localName, String qName,
          Attributes attrs) throws SAXException {
    logger.debug("Start element {}", localName);
    // The element is forwarded first, so a wrapper opened below becomes its child.
    super.startElement(namespaceURI, localName, qName, attrs);
    ElementEntry elementEntry = new ElementEntry(namespaceURI, localName, qName, attrs);
    if (depth > 0) {
      pushElement(elementEntry);
      logger.debug(" Add on split list {}", localName);
      if ("list-block".equals(localName)) {
        listBlockDepth++;
      }
      depth++;
    } else if (!"block-container".equals(localName) && "block".equals(localName)
            && (isPreformatted(elementStack.get(elementStack.size() - 1).attributes) 
                    || isPreformatted(elementEntry.attributes))
            ) {
      // A preformatted block, or a block inside a preformatted parent
      depth++;
      // Opens the first line's wrapper; depth is now 1.
      openBlock();
    }
    // Added only after the check, so during it the last entry of elementStack is still the parent.
    elementStack.add(elementEntry);
  }
  
  /**
   * Needs both a preserving line-feed setting (white-space pre or linefeed-treatment preserve) and
   * wrap-option wrap; white-space pre with any other wrap-option returns false. Values are looked
   * up by qualified name.
   */
  private boolean isPreformatted(AttributesImpl attrs) {
    return ("pre".equals(attrs.getValue("white-space"))
            || "preserve".equals(attrs.getValue("linefeed-treatment")))
            && "wrap".equals(attrs.getValue("wrap-option"));
  }
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text inside a list-block is passed through without splitting.
    if (depth > 0 && listBlockDepth == 0) {
      // Split on line.
      int pos = start;
      int prev = pos;
      int end = start + length;
      // Split between lines
      for (pos = start; pos < end; pos++) {
        // For "a\n\nb": the first newline emits "a" and starts a new wrapper. The second emits
        // nothing, and since lineHasText is false closeBlock writes a space. "b" then goes into
        // the third wrapper.
        if(ch[pos] == '\n') {
          super.characters(ch, prev, pos - prev);
          // Open nested elements are ended before the wrapper closes and restarted inside the new
          // one, keeping the output well nested.
          closeOpenElements();
          closeBlock();
          openBlock();
          reopenElements();
          prev = pos + 1;
        } else {
          // Any character other than a newline counts, spaces included; the flag carries across
          // characters calls until the next openBlock.
          lineHasText = true;
        }
      }
      // Text after the last newline stays in the still-open wrapper for the next call or for
      // endElement.
      if (pos != prev) {
        super.characters(ch, prev, pos - prev);
      }
    } else {
      super.characters(ch, start, length);
    }
  }

  private void openBlock() throws SAXException {
    super.startElement(FO_NAMESPACE, BLOCK_LOCAL_NAME, FO_BLOCK_QNAME, emptyAttributes);
    lineHasText = false;
  }
  
  private void closeBlock() throws SAXException {
    // The space keeps an empty line's fo:block from having no content.
    if (!lineHasText) {
      // Empty line, emit a space.
      super.characters(SPACE, 0, SPACE.length);
    }
    super.endElement(FO_NAMESPACE, BLOCK_LOCAL_NAME, FO_BLOCK_QNAME);
  }
  
  /**
   * DTD events are dropped, not forwarded.
   */
  @Override
  public void startDTD(String name, String publicId, String systemId)
          throws SAXException {
    // nothing
  }

  @Override
  public void endDTD() throws SAXException {
    // nothing
  }

  @Override
  public void startEntity(String name) throws SAXException {
    // Lexical events are passed on only when the downstream content handler also implements
    // LexicalHandler; otherwise they are discarded.
    if(getContentHandler() instanceof LexicalHandler) {
      ((LexicalHandler) getContentHandler()).startEntity(name);
    }
  }

  @Override
  public void endEntity(String name) throws SAXException {
    if(getContentHandler() instanceof LexicalHandler) {
      ((LexicalHandler) getContentHandler()).endEntity(name);
    }
  }

  @Override
  public void startCDATA() throws SAXException {
    if(getContentHandler() instanceof LexicalHandler) {
      ((LexicalHandler) getContentHandler()).startCDATA();
    }
  }

  @Override
  public void endCDATA() throws SAXException {
    if(getContentHandler() instanceof LexicalHandler) {
      ((LexicalHandler) getContentHandler()).endCDATA();
    }
  }

  @Override
  public void comment(char[] ch, int start, int length) throws SAXException {
    if(getContentHandler() instanceof LexicalHandler) {
      ((LexicalHandler) getContentHandler()).comment(ch, start, length);
    }
  }
}
