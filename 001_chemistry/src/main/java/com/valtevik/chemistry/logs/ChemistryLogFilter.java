/*
 * Suppresses noisy log messages by matching the raw message format against fixed text fragments,
 * before Logback builds the event. The constructor records once whether the options have no fonts
 * directory. That flag then decides whether font-directory and font-substitution messages are also
 * dropped.
 */
package com.valtevik.chemistry.logs;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import org.slf4j.Marker;

/**
 * Log filter for chemistry variant for plug-in.
 *
 */
public class ChemistryLogFilter extends TurboFilter {
  /**
   * Fonts directory is unset.
   */
  private boolean fontsDirUnset;
    /**
     * Constructor.
     */
    public ChemistryLogFilter(OxygenPDFChemistryOptions options) {
      // The options are read only here, so a fonts directory set later has no effect.
      fontsDirUnset = options.getFontsDir() == null;
    }
  
    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] params, Throwable t) {
      FilterReply reply = FilterReply.NEUTRAL; // Pass-through
      // A null format cannot match any fragment, so it stays NEUTRAL.
      if (format != null) {
        boolean messageDenied = format.contains(ChemistryLogMessages.ALT_TEXT_MISSING)
            || format.contains(ChemistryLogMessages.NON_STANDARD_VALUES_RELAXED)
            || format.contains(ChemistryLogMessages.COVERAGE_SET_CLASS_UNSUPPORTED)
            || format.contains(ChemistryLogMessages.UNKNOWN_FUNCTION_ROTATE)
            || format.contains(ChemistryLogMessages.FIXUP_DPI_DETECTED);
        // These two messages are denied only when no fonts directory is set; with one set, they
        // pass through.
        boolean isAboutFonts = format.contains("The font directory") || format.contains("Substituting with");
        if (messageDenied || (fontsDirUnset && isAboutFonts)) {
          // Suppress these messages
          reply = FilterReply.DENY;
        }
      }
  
      // NEUTRAL leaves the decision to the other filters and the logger's level.
      return reply;
    }
}
