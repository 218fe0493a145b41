/*
 * Checks that ChemistryLogFilter, registered as a Logback turbo filter, drops noisy FOP messages
 * during a real FopTransformer run. fopMessages attaches a ListAppender to the root logger and the
 * filter to the logger context, then renders an FO that names a missing font and holds an SVG with
 * no alternate text. Both are removed in finally, so a failed render leaves the logging setup as
 * it was.
 */
package com.valtevik.chemistry.logs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.fop.FopTransformer;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

class ChemistryLogFilterTest {
  @TempDir
  File dir;

  /**
   * The unknown font-family triggers a font substitution message, and the bare svg triggers a
   * missing alternate text message.
   */
  private static final String FO = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
      + "<fo:simple-page-master master-name='p'><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
      + "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
      + "<fo:block font-family='NoSuchFont'>x<fo:instream-foreign-object>"
      + "<svg xmlns='http://www.w3.org/2000/svg' width='5' height='5'/></fo:instream-foreign-object>"
      + "</fo:block></fo:flow></fo:page-sequence></fo:root>";

  /** Renders the FO with the filter registered and returns FOP's messages that got through. */
  private List<String> fopMessages(OxygenPDFChemistryOptions options) throws Exception {
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
    ListAppender<ILoggingEvent> seen = new ListAppender<>();
    // Logback components ignore events until started, so the appender and the filter are both
    // started before use.
    seen.start();
    root.addAppender(seen);
    ChemistryLogFilter filter = new ChemistryLogFilter(options);
    filter.start();
    context.addTurboFilter(filter);
    try {
      new FopTransformer(() -> null, () -> dir, options, false, false, null).transform(new StreamSource(new StringReader(FO)));
    } finally {
      context.getTurboFilterList().remove(filter);
      root.detachAppender(seen);
    }
    // Only messages from FOP loggers are kept, which leaves out the engine's own logging.
    return seen.list.stream().filter(e -> e.getLoggerName().startsWith("org.apache.fop"))
        .map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
  }

  @Test
  void noisyFopMessagesAreDropped() throws Exception {
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
    options.setIn(dir.toURI().toURL());
    options.setSecurityWorkspace(dir);
    // With no fonts folder set, every FOP message is expected to be dropped.
    assertEquals(List.of(), fopMessages(options));
    // With a fonts folder the font substitutions are reported.
    options.setFontsDir(dir);
    List<String> messages = fopMessages(options);
    assertTrue(messages.stream().anyMatch(m -> m.contains("Substituting with")), messages.toString());
    // The missing-alt-text warning stays dropped even once substitutions get through.
    assertFalse(messages.stream().anyMatch(m -> m.contains("Alternate text is missing")), messages.toString());
  }
}
