package com.valtevik.chemistry.logs;

/**
 * Log message fragments.
 *
 */
public final class ChemistryLogMessages {
  /**
   * Unsupported auto inline progression property message string.
   */
  public static final String INLINE_PROGRESSION_AUTO_UNSUPPORTED =
      "A value of \"auto\" for the inline-progression-dimension property on fo:inline-container is not supported.";
  /**
   * auto inline-block width is not supported
   */
  public static final String INLINE_BLOCK_AUTO_WIDTH_UNSUPPORTED = 
      "Some inline-blocks are defined with \"auto\" width value which is not supported. Please specify a fixed value.";
   /**
   * Alternate text missing.
   */
  public static final String ALT_TEXT_MISSING = "Alternate text is missing on";
  
  /**
   * Non-standard values allowed only with relaxed validation. 
   */
  public static final String NON_STANDARD_VALUES_RELAXED =  "non-standard values are allowed if relaxed validation is enabled";
  
  /**
   * Coverage set class tables. 
   */
  public static final String  COVERAGE_SET_CLASS_UNSUPPORTED = "coverage set class table not yet supported";
  
  /**
   * Rotate function. 
   */
  public static final String UNKNOWN_FUNCTION_ROTATE = "Unknown function: \"rotate\"";

  /**
   * Detected DPI message.
   */
  public static final String FIXUP_DPI_DETECTED = "FixUp detected DPI";
  
}
