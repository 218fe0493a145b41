package com.valtevik.chemistry.fop;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XslStage implements StreamTransformer {
  private static final Logger logger = LoggerFactory.getLogger(XslStage.class);

	
  /**
   * URL of the embedded XSLT that implements this transformation stage.
   */
  private URL stylesheetUrl;
  
  /**
   * Options used to create the XML reader.
   */
	private OxygenPDFChemistryOptions options;
	
	/**
	 * Fails at construction when the stylesheet resource is missing from the classpath.
	 */
	public XslStage(String stylesheetName, OxygenPDFChemistryOptions options) {
		this.options = options;
		
    stylesheetUrl = getClass().getClassLoader().getResource(stylesheetName);
    if (stylesheetUrl == null) {
      logger.error("Cannot load {}. The classloader returned null.", stylesheetName);
      throw new IllegalStateException("Cannot load " + stylesheetName);
    }
	}

  /**
   * Read the XSLT stylesheet and build an XSLT transformer,
   * send parameters, get document reader to parse the input XML,
   * setup the result builder and write the result of the transformation.
   * 
   * @throws TransformException In case of Transformer configuration problem or transformation issue.
   */
	@Override
  public StreamSource transform(StreamSource streamSource) throws TransformException {
	  // The stylesheet URL is checked again before use, and its absence is reported as a
	  // TransformException.
	  if (stylesheetUrl == null) {
      throw new TransformException("The XSLT stylesheet used by this stage could not be found. Abort processing.", null);
	  }
	  
	  try (InputStream stylesheetInputStream = stylesheetUrl.openStream()) {
	    // Create the transformer based on the given XSLT stylesheet
      Transformer xsltTransformer = XsltTransformers.createTransformer(stylesheetInputStream, stylesheetUrl.toString());
      
      // Initialize the XSLT transformation, if needed.
      List<XslParameter> parameters = getParameters();
      // A null parameter list is allowed and means that no parameters are set on the transformer.
      if (parameters != null) {
        for (XslParameter param : parameters) {
          xsltTransformer.setParameter(param.getName(), param.getValue());
        }
      }
      
      // Collects the output of the transformation.
      StringWriter outputWriter = new StringWriter();
      
  		// Prepare the input message
      InputSource inputSource = new InputSource(streamSource.getSystemId());
      // Both the reader and the byte stream are passed; SAX gives the character stream precedence
      // when both are set.
      inputSource.setCharacterStream(streamSource.getReader());
      inputSource.setByteStream(streamSource.getInputStream());

      // Create an XML reader to parse the input.
      XMLReader docReader = ReaderFactory.createXmlReader(options);
      
      // The whole output is buffered in memory and returned as a new source that keeps the input
      // system ID, so later stages can resolve relative references.
      xsltTransformer.transform(new SAXSource(docReader, inputSource), createResult(outputWriter));
      
      StreamSource result = new StreamSource(new StringReader(outputWriter.getBuffer().toString()));
      result.setSystemId(streamSource.getSystemId());
      
      return result;
	  } catch (Exception ex) {
	    logger.warn(ex.getMessage(), ex);
	    throw new TransformException("Exception when processing '" + stylesheetUrl + "': " + ex.getMessage(), ex);
	  }
  }

  /**
   * Factory method for creating the Result that will build the output of the transformation.
   * 
   * @param outputWriter The writer that will contain the output of the transformation.
   * @return A stream result over the writer.
   */
  protected Result createResult(StringWriter outputWriter) throws TransformException {
    return new StreamResult(outputWriter);
  }

  /**
   * Returns the list of parameters used in the stage.
   * 
   * @return the list of parameters used in the stage.
   * 
   * @throws TransformException
   */
  protected List<XslParameter> getParameters() throws TransformException {
    return Collections.emptyList();
  }
  
  public static class XslParameter {
    private String name;
    private Object value;
    
    protected XslParameter(String name, Object value) {
      this.name = name;
      this.value = value;
    }

    public String getName() {
      return name;
    }

    public Object getValue() {
      return value;
    }
  }
}
