package com.valtevik.chemistry.fop;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Creates the XML readers of the stages.
 */
public final class ReaderFactory {

  private ReaderFactory() {
  }

  /**
   * Creates a namespace aware reader. It reads the DTD, so entities and default attributes are
   * expanded.
   * 
   * @param options The options.
   * 
   * @return The reader.
   * 
   * @throws SAXException If the reader cannot be created.
   */
  public static XMLReader createXmlReader(OxygenPDFChemistryOptions options) throws SAXException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Namespace aware, so the stages see elements and attributes with their namespace URIs.
    factory.setNamespaceAware(true);
    try {
      // A new parser on every call, so stages never share reader state. The options argument is
      // not read.
      return factory.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException e) {
      // A configuration error comes out as a SAXException wrapping it.
      throw new SAXException(e);
    }
  }
}
