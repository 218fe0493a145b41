package ro.dalvetec.basic.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Serialization of XML helper methods.
 *
 */
public class XmlSerializationUtil {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(XmlSerializationUtil.class.getName());
  
  /**
   * Try to load the xerces LSSerializerImpl class.
   */
  @SuppressWarnings("rawtypes")
  private static final Class SERIALIZER_CLASS = getSerializerClass();

  /**
   * Loads the Xerces serializer implementation. If not present in classpath it returns null.
   * @return serializer class or null
   */
  @SuppressWarnings("rawtypes")
  private static Class getSerializerClass() {
    // Loaded reflectively, so the class works without the Xerces serializer on the classpath; any
    // failure leaves null.
    Class serializerClass = null;
    try {
      serializerClass = Class.forName("org.apache.xml.serializer.dom3.LSSerializerImpl");
    } catch (Exception ex) {
      if(logger.isDebugEnabled()) {
        logger.debug("Cannot load LSSerializerImpl:", ex);
      }
    }
    return serializerClass;
  }

  /**
   * Serializes the parameter node.
   * 
   * @param node The node to serialize.
   * @param ommitXMLDecl <code>true</code> if the XML declaration
   * should not be added in the result.
   * @return The resulting String after serialization
   * 
   * @throws Exception When an exception occurs during serialization.
   */
  public static String serialize(Node node, boolean ommitXMLDecl) throws Exception {
    String result = null;
    
    // Stays true unless the Xerces path finishes, so any reflective failure falls through to the
    // transformer.
    boolean fallbackToTransformer = true;
    
    // Try to use the Xerces serializer, falling back to TransformerFactoryImpl
    // when LSSerializerImpl is not available.
    try {
      if (SERIALIZER_CLASS != null) {
        // SERIALIZER_CLASS != null when the class is available.

        Object serialiser = SERIALIZER_CLASS.newInstance();
        SERIALIZER_CLASS.getMethod("setNewLine", String.class).invoke(serialiser, "\n");
        SERIALIZER_CLASS.getMethod("setParameter", String.class, Object.class)
            .invoke(serialiser, "xml-declaration", Boolean.FALSE);

        result = (String) SERIALIZER_CLASS.getMethod("writeToString", Node.class).invoke(serialiser, node);
        
        fallbackToTransformer = false;
      }
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("LSSerializerImpl not available:", e);
      }
    }    
    
    if (fallbackToTransformer) {
      // TransformerFactoryImpl then.    
      
      TransformerFactory factory = new TransformerFactoryImpl();
      Transformer tr = factory.newTransformer();
      tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      tr.setOutputProperty(OutputKeys.METHOD, "xml");

      StringWriter sw = new StringWriter();
      StreamResult res = new StreamResult(sw);
      tr.transform(new DOMSource(node), res);
      sw.close();
      result = sw.toString();
    }
    
    // Add the XML declaration in the result, without a newline after it.
    if (!ommitXMLDecl) {
      // The declaration always says UTF-8, whatever encoding the caller later uses when writing
      // the returned String.
      result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + result;
    }
    
    return result;
  }
}
