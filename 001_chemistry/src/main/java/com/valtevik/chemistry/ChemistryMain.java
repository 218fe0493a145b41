package com.valtevik.chemistry;

import com.valtevik.chemistry.fop.AttrValueCache;
import com.valtevik.chemistry.fop.ChemistryConstants;
import com.valtevik.chemistry.fop.CssDecorator;
import com.valtevik.chemistry.fop.ExpandEntitiesStage;
import com.valtevik.chemistry.fop.FopTransformer;
import com.valtevik.chemistry.fop.HtmlInputFilter;
import com.valtevik.chemistry.fop.PageSlicer;
import com.valtevik.chemistry.fop.PagesAddRulesStage;
import com.valtevik.chemistry.fop.PagesFragmentBuilder;
import com.valtevik.chemistry.fop.PdfAnnotator;
import com.valtevik.chemistry.fop.PdfStreamWriter;
import com.valtevik.chemistry.fop.ReaderFactory;
import com.valtevik.chemistry.fop.TransformException;
import com.valtevik.chemistry.fop.XslStage;
import com.valtevik.chemistry.fop.filter.BlockWrappingFilter;
import com.valtevik.chemistry.fop.filter.ColumnSpanFilter;
import com.valtevik.chemistry.fop.filter.PageFilter;
import com.valtevik.chemistry.fop.filter.PageSequenceBuffer;
import com.valtevik.chemistry.fop.filter.PageSequenceFilter;
import com.valtevik.chemistry.fop.filter.RotationContainerFilter;
import com.valtevik.chemistry.fop.filter.RotationWrapFilter;
import com.valtevik.chemistry.logs.ChemistryLogFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ro.dalvetec.ecss.component.CSSInputSource;

/**
 * The command line start: converts an XML or HTML document styled with CSS into a PDF.
 * <pre>
 * ChemistryMain -in doc.xml -out doc.pdf [-css style.css]... [-option value]...
 * </pre>
 * Each option names a property of {@link OxygenPDFChemistryOptions}, for example
 * <code>-fontsDir fonts -pdfA PDF/A-1b -pdfSecurityEnabled true -pdfSecurityNoprint true</code>.
 */
public class ChemistryMain {
  /**
   * The text of every argument error, so main prints it as the message and exits with status 1.
   */
  private static final String USAGE = "Usage: ChemistryMain -in doc.xml -out doc.pdf [-css style.css]... [-option value]...";

  /**
   * Runs a conversion; on failure prints the error and exits with status 1.
   * 
   * @param args The command line.
   */
  public static void main(String[] args) {
    // The messages go to logback, where ChemistryLogFilter drops the noisy ones.
    if (LoggerFactory.getILoggerFactory() instanceof LoggerContext) {
      ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).setLevel(Level.WARN);
    }
    try {
      // Any exception from the conversion, argument errors included, ends the process with status
      // 1 and no stack trace.
      convert(args);
    } catch (Exception e) {
      // An exception with no message prints its toString, so at least its class name is shown.
      System.err.println("Error: " + (e.getMessage() != null ? e.getMessage() : e));
      System.exit(1);
    }
  }

  /**
   * Converts the document the command line names.
   * 
   * @param args The command line.
   * 
   * @throws Exception When an argument is wrong or a stage fails.
   */
  public static void convert(String[] args) throws Exception {
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
    List<String> cssUris = new ArrayList<>();
    File out = null;
    // Arguments come in name-value pairs, so an odd count means a missing value; "-in a.xml -out"
    // has three and fails here.
    if (args.length % 2 != 0) {
      throw new IllegalArgumentException(USAGE);
    }
    for (int i = 0; i < args.length; i += 2) {
      // Only the first character is dropped, whatever it is, so "-in" and "/in" both give "in".
      String name = args[i].substring(1);
      // -css may repeat; each style sheet is appended in command line order.
      if ("css".equals(name)) {
        cssUris.add(toUrl(args[i + 1]).toString());
      } else if ("out".equals(name)) {
        out = new File(args[i + 1]);
      } else {
        // -in also goes through here; setIn takes a URL, so its value passes through toUrl like a
        // style sheet.
        setOption(options, name, args[i + 1]);
      }
    }
    // Checked after the loop because the options may come in any order.
    if (options.getIn() == null || out == null) {
      throw new IllegalArgumentException("Both -in and -out are required. " + USAGE);
    }
    if (options.getInstallDir() == null) {
      // The installation folder then resolves against the working folder.
      options.setInstallDir(new File("."));
    }
    ChemistryLogFilter logFilter = new ChemistryLogFilter(options);
    logFilter.start();
    // Without logback there is no context, and the run goes on without the filter.
    LoggerContext logs = LoggerFactory.getILoggerFactory() instanceof LoggerContext
        ? (LoggerContext) LoggerFactory.getILoggerFactory() : null;
    if (logs != null) {
      logs.addTurboFilter(logFilter);
    }
    try {
      run(options, cssUris, out);
    } finally {
      if (logs != null) {
        // Removed in finally, so a failed run does not leave the filter on the shared logger
        // context.
        logs.getTurboFilterList().remove(logFilter);
      }
    }
  }

  /**
   * Runs the stages one after another.
   */
  private static void run(OxygenPDFChemistryOptions options, List<String> cssUris, File out) throws Exception {
    URL in = options.getIn();
    // The input is read as UTF-8 whatever encoding it declares. The URL stays the system ID so
    // that relative references resolve against it.
    StreamSource s = new StreamSource(new InputStreamReader(in.openStream(), StandardCharsets.UTF_8), in.toString());
    HtmlInputFilter html = new HtmlInputFilter(options);
    s = html.transform(s);

    // The style sheets the document links come first, so those given on the command line win.
    if (html.getCssPaths() != null) {
      // Inserted at the front in their own order; getCssPaths gives null when the document links
      // none.
      cssUris.addAll(0, Arrays.asList(html.getCssPaths()));
    }
    CSSInputSource[] css = new CSSInputSource[cssUris.size()];
    for (int i = 0; i < css.length; i++) {
      css[i] = new CSSInputSource(new org.w3c.css.sac.InputSource(cssUris.get(i)), (byte) 2);
    }
    s = new ExpandEntitiesStage(options).transform(s);
    // One cache is shared by the decorator and the page rules builder.
    AttrValueCache cache = new AttrValueCache();
    CssDecorator decorator = new CssDecorator(css, cache, html.isHtml(), options);
    s = decorator.transform(s);
    s = paginate(s, options);
    s = new PageSlicer().transform(s);
    // The page rules are known only once the decorator has run.
    s = new PagesAddRulesStage(
        new PagesFragmentBuilder(decorator, decorator.getStyleSheetFacade(), cache).buildPagesFragment(), options)
        .transform(s);
    s = new XslStage(ChemistryConstants.DEFAULT_STYLESHEET_NAME + ".xsl", options) {
      @Override
      protected Result createResult(StringWriter outputWriter) throws TransformException {
        // Only the result is changed; the stylesheet and the transformation stay those of
        // XslStage.
        return blockWrapping(outputWriter);
      }
    }.transform(s);
    // No licence can be verified here, so the evaluation stamp is shown.
    s = new FopTransformer(decorator, options::getInstallDir, options, false, true, decorator).transform(s);
    // The zoom is read from the decorator when the annotator asks for it.
    s = new PdfAnnotator(decorator, decorator::getZoomValue, options).transform(s);
    // The output file is opened only when the writer calls the supplier, after every earlier stage
    // has run.
    new PdfStreamWriter(() -> new FileOutputStream(out)).transform(s);
  }

  /**
   * Splits the decorated document into page sequences with the SAX filter chain.
   */
  private static StreamSource paginate(StreamSource s, OxygenPDFChemistryOptions options) throws TransformException {
    try {
      XMLReader reader = ReaderFactory.createXmlReader(options);
      // -noW3CPageSplitPolicy chooses the filter that starts page sequences.
      XMLReader pages = options.isNoW3CPageSplitPolicy() ? new PageSequenceFilter(reader) : new PageFilter(reader);
      // Each filter takes the previous one as its parent. Events flow from the reader through the
      // page filter, column span, rotation container and rotation wrap to the buffer.
      XMLReader chain = new PageSequenceBuffer(
          new RotationWrapFilter(new RotationContainerFilter(new ColumnSpanFilter(pages))));
      StringWriter w = new StringWriter();
      InputSource is = new InputSource(s.getReader());
      is.setSystemId(s.getSystemId());
      // The identity transformer serializes the filtered events back to text, so the whole
      // document is held in memory.
      TransformerFactory.newInstance().newTransformer().transform(new SAXSource(chain, is), new StreamResult(w));
      return new StreamSource(new StringReader(w.toString()), s.getSystemId());
    } catch (Exception e) {
      throw new TransformException("Cannot split the document into page sequences: " + e.getMessage(), e);
    }
  }

  /**
   * The result of the CSS to XSL-FO stage: the FO goes through the block wrapping filter, which
   * puts each line of a wrapped preformatted block into its own block.
   */
  private static Result blockWrapping(StringWriter outputWriter) throws TransformException {
    try {
      TransformerHandler serializer = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
      serializer.setResult(new StreamResult(outputWriter));
      // No parent: the filter is used only as a handler and never parses.
      BlockWrappingFilter filter = new BlockWrappingFilter(null);
      filter.setContentHandler(serializer);
      SAXResult result = new SAXResult(filter);
      // Set explicitly so that comments and CDATA events reach the filter as well.
      result.setLexicalHandler(filter);
      return result;
    } catch (Exception e) {
      throw new TransformException(e.getMessage(), e);
    }
  }

  /**
   * Sets the option whose setter has the given name, converting the text to its type.
   */
  private static void setOption(OxygenPDFChemistryOptions options, String name, String value) throws Exception {
    // The setter name is matched ignoring case, so "-pdfa" reaches setPdfA and "-pdfVersion"
    // reaches setPDFVersion.
    for (Method m : OxygenPDFChemistryOptions.class.getMethods()) {
      if (m.getName().equalsIgnoreCase("set" + name) && m.getParameterCount() == 1) {
        Class<?> type = m.getParameterTypes()[0];
        Object v = value;
        if (type == boolean.class || type == Boolean.class) {
          // Any text but "true", in any case, gives false.
          v = Boolean.valueOf(value);
        } else if (type == int.class || type == Integer.class) {
          // A value that is not a number throws NumberFormatException, which main reports.
          v = Integer.valueOf(value);
        } else if (type == File.class) {
          v = new File(value);
        } else if (type == URL.class) {
          v = toUrl(value);
        }
        // Other parameter types, such as String, get the text as it is.
        m.invoke(options, v);
        return;
      }
    }
    throw new IllegalArgumentException("Unknown option: -" + name);
  }

  /**
   * @return The URL of a URL or a file path.
   */
  private static URL toUrl(String location) throws Exception {
    return location.matches("[a-zA-Z][a-zA-Z0-9+.-]+:/.*") ? new URL(location) : new File(location).getAbsoluteFile().toURI().toURL();
  }
}
