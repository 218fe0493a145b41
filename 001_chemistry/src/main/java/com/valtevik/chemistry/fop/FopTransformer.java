package com.valtevik.chemistry.fop;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fo.ElementMapping;
import org.apache.fop.image.loader.batik.InputDocumentLoader;
import org.apache.fop.pdf.chemistry.PDFStructElem;
import org.apache.fop.render.intermediate.ChemistryEvaluationStampRenderer;
import org.apache.fop.render.intermediate.ImageMapIFRenderer;
import org.apache.fop.svg.chemistry.SVGUserAgent;
import org.apache.xmlgraphics.util.QName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.basic.util.NumberParserUtil;

/**
 * Transforms a XSL FO into a PDF file using Apache FOP.
 */
public class FopTransformer implements StreamTransformer {

  /**
   * The font context.
   */
  private FontLoadProvider context;

  /**
   * The environment for creating the temp folder.
   */
  private OutputFileProvider environment;
  
  /**
   * True if the output should be the FOP areaTree xml instead of a PDF stream. 
   */
  private boolean areaTreeOutput;

  /**
   * True to show the evaluation stamp.
   */
  private boolean showStamp;
  
  /**
   * The list of stylesheets given as a individual imports embedded in SVGs images
   */
  private NamedItems embeddedCss;
  
  /**
   * The transformation context and options.
   */
  private OxygenPDFChemistryOptions pdfOptions;
  
  /**
   * The resolved URI of the main CSS stylesheet.
   */
  private String mainCssUri;

  /**
   * When FOP chokes on a context with a diagnostic message, build a context
   * snippet with this many lines around the mentioned error.
   */
  private static final int CONTEXT_LINES = 4;

  private static final Logger logger = LoggerFactory.getLogger(FopTransformer.class);
  
  /**
   * Constructor.
   * 
   * @param context    The font context.
   * @param environment The environment for creating the temp folder.
   * @param pdfOptions The transformation options.
   * @param areaTreeOutput <code>true</code> if the render should be the areaTree xml.
   * @param showStemp <code>true</code> if the stamp should be displayed
   * @param embeddedCss The stylesheet imports set as inner values in SVGs images 
   */
  public FopTransformer(
      FontLoadProvider context, OutputFileProvider environment,  
      OxygenPDFChemistryOptions pdfOptions, boolean areaTreeOutput, boolean showStemp,
      NamedItems embeddedCss) {
    this.context = context;
    this.environment = environment;
    this.showStamp = showStemp;
    this.embeddedCss = embeddedCss;
    this.pdfOptions = pdfOptions;
    this.areaTreeOutput = areaTreeOutput;
    // Resolved from the classpath once per instance; the same URI is imported first by every
    // generated main CSS, and the SVG user agent receives it through a static setter, so it
    // applies to every transformation in the JVM.
    this.mainCssUri = getClass().getResource(ChemistryConstants.IMAGE_MAPS_SVG_CSS_PATH).toExternalForm();
    SVGUserAgent.setImageMapsStylesheetUri(mainCssUri);
  }

  /**
   * @param source
   *          the XSL-FO source
   * @return the PDF output
   * @throws TransformException
   *           when FOP runs into an error it reports a best effort location
   *           together with a part of xsl:fo where the error occurred
   */
  @Override
  public StreamSource transform(StreamSource source) throws TransformException {
    ByteArrayOutputStream pdfOutputStream = null;
    FopConfigBuilder builder = null;
    Reader sourceReader = null;
    File cssFile = null;
    try {
      if (this.pdfOptions.isCssForEmbeddedSvgAllowed()) {
        cssFile = createMainStylesheet(this.embeddedCss);
      }
      pdfOutputStream = new ByteArrayOutputStream();
      builder = new FopConfigBuilder(environment, context, pdfOptions);
      FopFactory fopFactory = FopFactory.newInstance(environment.getFile().toURI(), builder.getConfigurationStream());
      configureRenderers(fopFactory, cssFile);
      configureHyphenation();
      
      Fop fop = null;
      if(this.areaTreeOutput) {
        fop = fopFactory.newFop("application/X-fop-areatree", pdfOutputStream);
      } else  {
        fop = fopFactory.newFop("application/pdf", pdfOutputStream);  
      }
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      Transformer transformer = transformerFactory.newTransformer();
      SAXResult result = new SAXResult(fop.getDefaultHandler());
      Reader r = source.getReader();
      if (r != null) {
        CharSequence fo = IOUtil.read(r);
        // The whole FO is buffered in a StringReader so that, after a FOP error, it can be reset
        // and read again to quote the lines around the failure.
        sourceReader = new StringReader(fo.toString()) {
          // Closing is suppressed because the XML transformer may close the reader;
          // StringReader.close would then make the later reset throw.
          @Override
          public void close() {
            // Do not close, it's needed later on with reset
          }
        };
        source.setReader(sourceReader);
      }
      // The FO reaches FOP as SAX events, and FOP writes the rendered bytes into pdfOutputStream.
      transformer.transform(source, result);
    } catch (Exception x) {
      try {
        // This call always throws the deepest cause of the chain, so the catches below classify on
        // the root cause and not on the wrapper.
        rethrowRootCause(x);
      } catch (FOPException fopX) {
        try {
          if (sourceReader != null) {
            // Rewinds to the start, the default mark of a StringReader, so the context is read
            // from the first FO line.
            sourceReader.reset();
          }
        } catch (IOException e1) {
          logger.error(e1.getMessage(), e1);
        }
        String errorContext = "<n/a>";
        if (sourceReader != null) {
          // Only when the source was given as a reader; a stream or systemId source has no
          // buffered text and reports "<n/a>".
          errorContext = extractErrorContext(fopX, sourceReader, CONTEXT_LINES);
        }
        throw new TransformException(fopX.getMessage() + " \n Content around the error: \n" + errorContext, fopX);
      } catch (Throwable e) {
        throw new TransformException("FOP stage failed: " + e.getMessage(), e);
      }
    } finally {
      if (pdfOutputStream != null) {
        try {
          pdfOutputStream.close();
        } catch (IOException e) {
          logger.error("Should not happen when closing a byte array output stream.");
        }
      }
      if (builder != null) {
        try {
          // Fonts downloaded while the configuration was built are removed even when the
          // transformation fails.
          builder.deleteDownloadedFonts();
        } catch (IOException e) {
          logger.error(e.getMessage(), e);
        }
      }
      // The temporary main CSS exists only for this run and is deleted whatever the outcome.
      if(cssFile != null && cssFile.exists()) {
        try {
          Files.delete(Paths.get(cssFile.toURI()));
        } catch (IOException e) {
          logger.error("Cannot cleanup the temporary file {}", cssFile);
        }
      }
    }

    // Reached only when no exception was thrown, so the stream is set; toByteArray still works
    // after close on a ByteArrayOutputStream.
    return new StreamSource(new ByteArrayInputStream(pdfOutputStream.toByteArray()));
  }

  /**
   * Create the main transformation stylesheet.
   * @param embeddedCss The list of stylesheet uri.
   * 
   * @return The user stylesheet file.
   * @throws IOException Creates the main stylesheet
   */
  private File createMainStylesheet(NamedItems embeddedCss) throws IOException {
    File tempCSS = null;

    File tempDirFolder = null;
    try {
      // Returns null when there are no embedded stylesheet names; the caller then clears the SVG
      // user stylesheet.
      if(embeddedCss != null) {
        String[] uris = embeddedCss.getNames();
        if(uris != null) {
          tempDirFolder = new WorkspaceFolders(pdfOptions).getTempDirectory();
          tempDirFolder.mkdirs();
          tempCSS = File.createTempFile("chemistry-main-css", ".css", tempDirFolder);
      
          try (FileOutputStream fos = new FileOutputStream(tempCSS)) {
            StringBuilder fileContent = new StringBuilder();
            // The image-map default stylesheet is always imported first so that the embedded
            // stylesheets that follow can override it.
            fileContent.append("@import '" + this.mainCssUri + "';\n");
            for (String uri : uris) {
              fileContent.append("@import '" + uri + "';\n");
            }
            fos.write(fileContent.toString().getBytes(StandardCharsets.UTF_8));
          }
        }
      }
    } catch(IOException e) {
      // Any I/O failure is reported as denied access to the temp directory, with the original
      // exception as its cause.
      throw new IOException("Access to " + (tempDirFolder != null ? tempDirFolder.toURI().toURL() : "the temporary folder") + " denied.", e);
    }
    return tempCSS;
  }
  
  /**
   * Configure various renderer extension properties.
   * 
   * @param fopFactory The FOP factory.
   * @param userStylesheet The user CSS stylesheet file.
   */
  private void configureRenderers(FopFactory fopFactory, File userStylesheet) {

    // Add Oxygen PDF Chemistry fo extensions the FOP config builder
    fopFactory.getElementMappingRegistry().addElementMapping(new ElementMapping() {

      /**
       * @see org.apache.fop.fo.ElementMapping#getNamespaceURI()
       */
      @Override
      public String getNamespaceURI() {
        return "http://www.valtevik.com/chemistry/extensions/fop";
      }

      /**
       * @see org.apache.fop.fo.ElementMapping#initialize()
       */
      @Override
      protected void initialize() {
        // Nothing.
      }

      /**
       * @see org.apache.fop.fo.ElementMapping#isAttributeProperty(org.apache.xmlgraphics.util.QName)
       */
      @Override
      public boolean isAttributeProperty(QName attributeName) {
        // Only the "inch" attribute in the extension namespace is treated as a property; every
        // other attribute in that namespace is not.
        return "http://www.valtevik.com/chemistry/extensions/fop".equals(attributeName.getNamespaceURI())
            && "inch".equals(attributeName.getLocalName());
      }
      
    });

    // For ImageMaps SVG documents rendering
    ImageMapIFRenderer.setShowImageMapsAreaNo(pdfOptions.isShowImageMapsAreaNo());
    // These renderer settings are static, so each transform call writes them again from its own
    // options to avoid keeping values from an earlier run.
    ImageMapIFRenderer.setShowImageMapsAreaShapes(pdfOptions.isShowImageMapsAreaShapes());

    PDFStructElem.setIsEncryptStructureElement(pdfOptions.isPdfSecurityEncryptStructureElement());
    
    // For SVG document rendering
    if(userStylesheet != null) {
      SVGUserAgent.setUserStylesheetUri(userStylesheet.toURI().toString());  
    } else {
      // Clears a stylesheet that a previous transformation may have set on the static SVG user
      // agent.
      SVGUserAgent.removeUserStylesheetUri();
    }
    
    // The base input URL is needed in case the embedded SVGs have external references.
    InputDocumentLoader.setInputUrl(pdfOptions.getIn().toString());

    // We want to expand parametrized XPaths in SVG metadata.
    InputDocumentLoader.setShouldExpandXpathInSvgTemplates(pdfOptions.shouldExpandXpathInSvgTemplates());
    
    //For the evaluation stamp
    ChemistryEvaluationStampRenderer.getInstance().setShowStamp(showStamp);
  }

  /**
   * Configure hyphenation patterns for the transformation.
   */
  private void configureHyphenation() {
    
    // Patterns are looked up under <environment>/config/hyph; without that folder FOP keeps its
    // default hyphenation.
    File hyphFolder = new File(environment.getFile() + File.separator + ChemistryConstants.CONFIG + File.separator + ChemistryConstants.HYPHENATION);
    File absFolder = hyphFolder.getAbsoluteFile();
    if (absFolder.exists()) {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if (loader == null) {
        loader = getClass().getClassLoader();
      }

      // The context class loader is wrapped at most once per thread, so repeated transformations
      // on the same thread do not stack loaders.
      if (!(loader instanceof HyphenationClassLoader)) {
        loader = new HyphenationClassLoader(absFolder, loader);
        // The context class loader is replaced for the calling thread and is not restored
        // afterwards.
        Thread.currentThread().setContextClassLoader(loader);
        logger.debug("Using hyphenation folder: {}", absFolder);
      }
    } else {
      logger.debug("No hyphenation folder: {}", absFolder);
    }
  }

  /**
   * When faced with a FOP error report, this method delivers a few lines of
   * code around the said error
   */
  static String extractErrorContext(FOPException x, Reader xslFoReader, int contextLines) {
    String snippet = "";
    try {
      String message = x.getMessage();
      // Expects a message that starts with "location:line:column:", for example "file.fo:120:15:
      // ..." gives line 120; a message without that prefix yields an empty snippet.
      Matcher matcher = Pattern.compile("^(.*?)\\:(\\d+)\\:(\\d+)\\:").matcher(message);
      if (matcher.find()) {
        int foLine = NumberParserUtil.parseInt(matcher.group(2));
        snippet = readLinesAround(xslFoReader, foLine, contextLines);
      }
    } catch (ro.dalvetec.basic.util.NumberFormatException e) {
      logger.error(MessageFormat.format("This should not happen: {0}", e.getMessage()), e);
    } catch (IOException e) {
      // Failed to parse error context.
    }
    return snippet;
  }

  /**
   * Returns the numbered lines within radius of errorLine, for example line 10 with radius 4 gives
   * lines 6 to 14. The reader is closed at the end, and for the source reader that close does
   * nothing.
   */
  private static String readLinesAround(Reader r, int errorLine, int radius) throws IOException {
    StringBuilder snippet = new StringBuilder();
    BufferedReader br = new BufferedReader(r);
    try {
      String line = null;
      int lineNumber = 0;
      while ((line = br.readLine()) != null) {
        lineNumber++;
        if (Math.abs(lineNumber - errorLine) <= radius) {
          snippet.append(lineNumber);
          snippet.append(": ");
          snippet.append(line);
          snippet.append("\n");
        }
        // Stops reading once the window has passed, so the rest of a large FO is never scanned.
        if (lineNumber > errorLine + radius) {
          break;
        }
      }
    } finally {
      try {
        br.close();
      } catch (IOException e) {
        logger.debug("Cannot close buffered reader.");
      }
    }
    return snippet.toString();
  }

  /**
   * When transforming using FOP, the topmost invoke method adds no value to the
   * reported error; what is more useful is the cause of FOP's complaint.
   * Subsequently, the exception to rethrow is the one where the cause-chain
   * bottoms out.
   */
  private void rethrowRootCause(Exception e) throws Throwable {
    Throwable cause = e;
    Throwable bottomOut = e;
    // Follows getCause to the end of the chain; with no cause, e itself is thrown.
    while ((cause = cause.getCause()) != null) {
      bottomOut = cause;
    }

    // bottomOut starts as e and never becomes null, so this always throws.
    if (bottomOut != null) {
      throw bottomOut;
    }
  }


}
