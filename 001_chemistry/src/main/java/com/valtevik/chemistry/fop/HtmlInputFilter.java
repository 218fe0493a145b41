package com.valtevik.chemistry.fop;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.ecss.css.csstopdf.facade.CSSDetectorFacade;

/**
 * Input filter used when the input is HTML to cleanup the document towards XHTML.
 *
 */
public class HtmlInputFilter implements StreamTransformer {
  /**
   * The UTF-8 encoding.
   */
  private static final String ENCODING = "UTF-8";

  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(HtmlInputFilter.class);

  /**
   * Exception message used to signal that the HTML root element was detected.
   */
  private static final String HTML_MARKER = "HTML_DETECTION_MARKER";
  /**
   * Detection looks at most at this many characters from the start of the input.
   */
  private static final int BUFFER_SIZE = 256 * 512;


  /**
   * <code>true</code> if the input was detected as HTML.
   */
  private boolean htmlDetected;
  /**
   * The CSS paths detected in the document, or <code>null</code>.
   */
  private String[] cssPaths;

  private OxygenPDFChemistryOptions options;

  
  /**
   * Constructor that requires an option to know the context in which the
   * document is converted.
   * 
   * @param options Context used to configure the transformations. It is used
   * to obtain a configured XMLReader that is used to detect if the source is
   * (X)HTML or others.
   */
  public HtmlInputFilter(
      final OxygenPDFChemistryOptions options) {
    super();
    this.options = options;
  }


  /**
   * Filters the input. When the document type is HTML it performs normalization. Otherwise
   * it returns the initial input.
   * @param source Initial source.
   * @return Filtered source.
   * @throws TransformException Error filtering the source.
   */
  @Override
  public StreamSource transform(StreamSource source) throws  TransformException {
    StreamSource result = source;

    // Detection must run first: it swaps in a buffered, reset reader so the full input is still
    // readable afterwards.
    detectDocumentType(source);
    
    if (this.htmlDetected) {
      //Normalize HTML
      CleanerProperties props = new CleanerProperties();
      //Allow HTML to include other entities than XML predefined
      props.setTransResCharsToNCR(true);
      //Keep <meta> <style> and other elements to be similar with the resulting XHTML
      props.setKeepWhitespaceAndCommentsInHead(true);
      //Not omitting HTML document declaration
      props.setOmitDoctypeDeclaration(false);
      //Escape non-XML characters
      props.setAdvancedXmlEscape(true);
      //Do not convert entities to Unicode characters
      props.setRecognizeUnicodeChars(false);
      //Process all that looks like tags
      props.setIgnoreQuestAndExclam(false);

      try (Reader reader = source.getReader()) {

        HtmlCleaner cleaner = new HtmlCleaner(props);
        // Without a reader there is nothing to clean; byte-stream-only sources are rejected.
        if (reader == null) {
          throw new TransformException("The input source should contain a reader.", null);
        }
        TagNode clean = cleaner.clean(reader);


        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        SimpleXmlSerializer serializer = new SimpleXmlSerializer(props);
        // The cleaned tree is serialized as UTF-8 bytes, and the returned reader decodes them with
        // the same encoding.
        serializer.writeToStream(clean, baos, ENCODING);

        if (logger.isDebugEnabled()) {
          logger.debug("After HTML normalization:\n{}", baos.toString(ENCODING));
        }

        baos.flush();

        result = new StreamSource(
            new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), ENCODING));
        // The system ID is copied so relative links in the cleaned document still resolve against
        // the original location.
        result.setSystemId(source.getSystemId());

      } catch (IOException e) {
        throw new TransformException("Cannot read from the HTML document.", e);
      }
    }

    return result;
  }

  /**
   * Detect the type of the document.
   * 
   * @param source The source
   * 
   * @throws TransformException if the source has no reader or the buffered reader cannot be reset.
   */
  private void detectDocumentType(StreamSource source) throws TransformException {
    // Without a reader there is nothing to detect; byte-stream-only sources are rejected.
    if (source.getReader() == null) {
      throw new TransformException("The input source should contain a reader.", null);
    }
    // Buffering with a mark of the same size lets the prefix be read and then rewound without
    // losing input.
    BufferedReader br = new BufferedReader(source.getReader(), BUFFER_SIZE);
    try {
      br.mark(BUFFER_SIZE);
      

      char[] cbuf = new char[BUFFER_SIZE];
      int size = br.read(cbuf);//NOSONAR
      // Empty input leaves htmlDetected false and cssPaths unchanged.
      if (size > 0) {
        InputSource is = new InputSource();
        is.setSystemId(source.getSystemId());
        String content = new String(cbuf, 0, size);
        
        // A new reader over the same text is needed for each parse, since the first parse consumes
        // it.
        is.setCharacterStream(new StringReader(content));
        htmlDetected = isHtmlRoot(is);
        
        is.setCharacterStream(new StringReader(content));
        cssPaths = detectCss(is); 
      }
    } catch (Exception e) {
      // Detection failures are only logged; the input is then treated as non-HTML and passed on
      // unchanged.
      logger.info("Unable to detect the type of the document.", e);
    }
    
    try {
      // Reset must follow the read so the next consumer starts at the first character again.
      br.reset();
      source.setReader(br);
    } catch (IOException e) {
      throw new TransformException("Cannot reset the buffered reader used for HTML detection", e);
    }
  }

  /**
   * Do CSS detection.
   * 
   * @param is Input source.
   * @return The detected associated CSS.
   */
  private String[] detectCss(InputSource is) {
    String[] cssFiles = null;
    CSSDetectorFacade cssDetector = new CSSDetectorFacade();
    try {
      cssFiles  = cssDetector.detectCSS(is);
      if (cssFiles != null) {
        for (String css : cssFiles) {
          logger.info("CSS: {}", css);
        }
      }
    } catch (IOException e) {
      //This should not happen as the detection should be done in memory.
      logger.warn("The HTML heading could not be fully parsed. Possible in-document CSS associations are not detected.");
    }
    return cssFiles;
  }

  /**
   * Checks whether the first element of the source is an HTML root.
   * 
   * @param source Input source.
   * @return <code>true</code> if the root element is HTML.
   * @throws IOException If the source cannot be read.
   */
  private boolean isHtmlRoot(InputSource source) throws IOException {
    boolean ret = false;
    // Parsing stops at the first element: both outcomes throw, so no more than the root is
    // examined.
    DefaultHandler handler = new DefaultHandler() {
      @Override
      public void startElement(String namespaceURI, String localName, String qName,
          Attributes atts) throws SAXException {

        // The root counts as HTML when it is named html, case-insensitively, in no namespace, the
        // XHTML namespace or a W3C HTML namespace.
        if (("".equals(namespaceURI) || "http://www.w3.org/1999/xhtml".equals(namespaceURI)
            || namespaceURI.matches("https?://www.w3.org/TR/html.*"))
            && ("html".equalsIgnoreCase(localName)
                || "html".equalsIgnoreCase(qName)) ) {
          throw new SAXException(HTML_MARKER);
        }

        throw new SAXException("HTML tag was't not detected in the first 5 tags.");
      }
    };
    
    try {
      XMLReader reader = ReaderFactory.createXmlReader(options); 
      reader.setContentHandler(handler);
      // External entities, such as a DOCTYPE DTD, resolve to an empty stream, so no remote fetch
      // happens during detection.
      reader.setEntityResolver(new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException, IOException {
          return new InputSource(new InputStream() {
            @Override
            public int read() throws IOException {
              return -1;
            }
          });
        }
      });
      reader.parse(source);
    } catch (SAXException e) {
      if (HTML_MARKER.equals(e.getMessage())) {
        ret = true;
      }
    }
    
    return ret;
  }

  /**
   * @return <code>true</code> if the input is HTML.
   */
  public boolean isHtml() {
    return htmlDetected;
  }

  /**
   * The CSS file paths.
   * @return The CSS file paths or <code>null</code> 
   */
  public String[] getCssPaths() {
    // Null when detection found nothing, failed, or has not run yet.
    return cssPaths;
  }
}
