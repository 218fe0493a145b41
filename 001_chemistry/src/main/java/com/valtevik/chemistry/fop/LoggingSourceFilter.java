package com.valtevik.chemistry.fop;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.ecss.css.csstopdf.facade.PrettyPrinterFacade;

/**
 * Logs the content of the transformed source.
 * 
 */
public class LoggingSourceFilter implements StreamTransformer {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(LoggingSourceFilter.class);
  
  /**
   * If we should pretty print the XML that is logged.
   */
  private boolean prettyPrint;
  /**
   * A label describing the source filter.
   */
  private String label;

  /**
   * A filter that logs the content of the source.
   * @param label A label to describe the filter.
   * @param prettyPrint <code>true</code> if we should pretty print the
   * XML.
   */
  public LoggingSourceFilter(String label, boolean prettyPrint) {
    this.label = label;
    this.prettyPrint = prettyPrint;
  }

  /**
   * Logs the content of the document and returns a new source with the same
   * content and system ID.
   * @param original The orginal source.
   * @return The original content.
   * @throws TransformException if the source cannot be read or logged.
   */
  @Override
  public StreamSource transform(StreamSource original) throws TransformException {
    Reader originalReader = original.getReader();
    
    if (originalReader == null) {
      throw new TransformException("Cannot process null input", null);
    }
    
    // The system ID is kept so the returned source resolves relative references the same way as
    // the original.
    String systemId = original.getSystemId();
    String content = null;
    try {
      // The reader is consumed whole here, so the content is held as a string to build the
      // returned source.
      content = IOUtil.read(originalReader).toString();
      logger.info("=============={}==============", label);
      // Pretty printing parses the content, so it is done only when info logging is on.
      if (logger.isInfoEnabled() && prettyPrint) {
        logger.info("\n{}", PrettyPrinterFacade.prettyPrint(new StringReader(content), systemId));
      } else {
        logger.info("\n{}", content);
      }
      logger.info("=============/{}/=============", label);
    } catch (Exception e) {
      throw new TransformException(e.getMessage(), e);
    }
    
    // The original reader is exhausted at this point, so a fresh reader over the same text is
    // returned.
    StreamSource result = new StreamSource(new StringReader(content));
    result.setSystemId(systemId);
    
    return result;
  }
}
