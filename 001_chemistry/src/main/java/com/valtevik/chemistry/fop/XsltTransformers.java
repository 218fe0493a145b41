package com.valtevik.chemistry.fop;

import java.io.InputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

/**
 * Creates the XSLT transformers of the stages, with Saxon (XSLT 2.0 and later).
 */
public final class XsltTransformers {

  private XsltTransformers() {
  }

  /**
   * @param xsl      The stylesheet.
   * @param systemId The system ID of the stylesheet, used to resolve its relative references.
   * 
   * @return The transformer.
   * 
   * @throws TransformerConfigurationException If the stylesheet cannot be compiled.
   */
  public static Transformer createTransformer(InputStream xsl, String systemId) throws TransformerConfigurationException {
    // Saxon's factory is built directly, not through TransformerFactory.newInstance, so no other
    // XSLT processor can be chosen; each call compiles the stylesheet anew.
    return new TransformerFactoryImpl().newTransformer(new StreamSource(xsl, systemId));
  }
}
