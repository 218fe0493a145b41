package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

/**
 * Indents XML for the logs.
 */
public final class PrettyPrinterFacade {

  private PrettyPrinterFacade() {
  }

  /**
   * @param xml The XML.
   * 
   * @return The indented XML, or the XML as it is when it cannot be parsed.
   */
  public static String prettyPrint(String xml) {
    try {
      // Parse errors surface as TransformerException, and the input is returned unchanged.
      return prettyPrint(new StringReader(xml), null);
    } catch (TransformerException e) {
      return xml;
    }
  }

  /**
   * @param xml      The XML.
   * @param systemId The system ID of the XML, or <code>null</code>.
   * 
   * @return The indented XML.
   * 
   * @throws TransformerException If the XML cannot be parsed.
   */
  public static String prettyPrint(Reader xml, String systemId) throws TransformerException {
    // A transformer without a style sheet copies its input, so only the indent setting changes the
    // output.
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    InputSource source = new InputSource(xml);
    // The system ID lets relative references in the XML resolve. With null they stay unresolved.
    source.setSystemId(systemId);
    StringWriter result = new StringWriter();
    transformer.transform(new SAXSource(source), new StreamResult(result));
    return result.toString();
  }
}
