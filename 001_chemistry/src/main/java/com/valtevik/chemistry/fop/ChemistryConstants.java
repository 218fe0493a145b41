package com.valtevik.chemistry.fop;

/**
 * Constants for the Chemistry library.
 */
public final class ChemistryConstants {

  /**
   * CSS namespace prefix.
   */
  public static final String CSS_PREFIX = "css:";
  
  /**
   * Configuration folder.
   */
  public static final String CONFIG = "config";

  /**
   * Hyphenation folder.
   */
  public static final String HYPHENATION = "hyph";
  
  /**
   * Copy-of stylesheet.
   */
  public static final String COPY_OF_STYLESHEET = 
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"" +
      "    xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"" +
      "    exclude-result-prefixes=\"xs\"" +
      "    version=\"2.0\">" +
      "      <xsl:template match='/'><xsl:copy-of select='.'/></xsl:template>" +
      "</xsl:stylesheet>";
  
  /**
   * Value-of stylesheet.
   */
  public static final String VALUE_OF_STYLESHEET = 
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"" +
      "    xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"" +
      "    exclude-result-prefixes=\"xs\"" +
      "    version=\"2.0\">" +
      "      <xsl:template match='/'><xsl:value-of select='.'/></xsl:template>" +
      "</xsl:stylesheet>";
  
  /**
   * Default stylesheet name without file extension.
   */
  public static final String DEFAULT_STYLESHEET_NAME = "css2fo-default";

  /**
   * Page sequence constant.
   */
  public static final String PAGE_SEQUENCE = "page-sequence";
  
  /**
   * CSS page sequence.
   */
  public static final String CSS_PAGE_SEQUENCE = CSS_PREFIX + PAGE_SEQUENCE;
  
  /**
   * Initial page number.
   */
  public static final String INITIAL_PAGE_NUMBER = "initial-page-number";
  
  /**
   * Synthetic element.
   */
  public static final String SYNTHETIC = "synthetic";
  
  /**
   * Synthetic element prefixed.
   */
  public static final String CSS_SYNTHETIC = CSS_PREFIX + SYNTHETIC;

  /**
   * Column span ( CSS source ).
   */
  public static final String CSS_COLUMN_SPAN = CSS_PREFIX + "column-span";
  
  /**
   * Root element.
   */
  public static final String ROOT = "root";
  
  /**
   * Root element.
   */
  public static final String CSS_ROOT = CSS_PREFIX + ROOT;
  
  /**
   * CDATA constant.
   */
  public static final String CDATA = "CDATA";
  
  /**
   * Reference orientation container.
   */
  public static final String REFERENCE_ORIENTATION_CONTAINER = 
      "reference-orientation-container";
  
  /**
   * Reference orientation container CSS.
   */
  public static final String CSS_REFERENCE_ORIENTATION_CONTAINER =
      CSS_PREFIX + REFERENCE_ORIENTATION_CONTAINER;
  
  /**
   * Reference orientation container PMB.
   */
  public static final String CSS_REFERENCE_ORIENTATION_CONTAINER_PMB =
      CSS_PREFIX + REFERENCE_ORIENTATION_CONTAINER + "-pmb";

  /**
   * Reference orientation.
   */
  public static final String REFERENCE_ORIENTATION = "reference-orientation";
  
  /**
   * Value attribute.
   */
  public static final String VALUE_ATTRIBUTE = "value";
  
  /**
   * Name attribute.
   */
  public static final String NAME_ATTRIBUTE = "name";

  /**
   * 'Important' keyword.
   */
  public static final String IMPORTANT = "important";

  /**
   * CSS property.
   */
  public static final String CSS_PROPERTY = CSS_PREFIX + "property";
  
  /**
   * CSS counter reset property. 
   */
  public static final String CSS_COUNTER_RESET = CSS_PREFIX + "counter-reset";

  /**
   * Extracted background image width.
   */
  public static final String EXTRACTED_BACKGROUND_IMAGE_WIDTH =
      "extracted-background-image-width";
  
  /**
   * Extracted background image height.
   */
  public static final String EXTRACTED_BACKGROUND_IMAGE_HEIGHT =
      "extracted-background-image-height";
  
  /**
   * Extracted list style image width.
   */
  public static final String EXTRACTED_LIST_STYLE_IMAGE_WIDTH =
       "extracted-list-style-image-width";
   
  /**
   * Extracted list style image height.
   */
  public static final String EXTRACTED_LIST_STYLE_IMAGE_HEIGHT =
       "extracted-list-style-image-height";
  
  /**
   * Extracted background image width property name.
   */
  public static final String CSS_EXTRACTED_BACKGROUND_IMAGE_WIDTH =
      CSS_PREFIX + EXTRACTED_BACKGROUND_IMAGE_WIDTH;
  
  /**
   * Extracted background image height property name.
   */
  public static final String CSS_EXTRACTED_BACKGROUND_IMAGE_HEIGHT =
      CSS_PREFIX + EXTRACTED_BACKGROUND_IMAGE_HEIGHT;
  
  /**
   * Extracted list style image width property name.
   */
  public static final String CSS_EXTRACTED_LIST_STYLE_IMAGE_WIDTH =
      CSS_PREFIX + EXTRACTED_LIST_STYLE_IMAGE_WIDTH;
  
  /**
   * Extracted list style image height property name.
   */
  public static final String CSS_EXTRACTED_LIST_STYLE_IMAGE_HEIGHT =
      CSS_PREFIX + EXTRACTED_LIST_STYLE_IMAGE_HEIGHT;
  
  /**
   * 'oxy-video-cover' property name.
   */
  public static final String CSS_OXY_VIDEO_COVER = CSS_PREFIX + "oxy-video-cover";
  
  /**
   * Extracted image height.
   */
  public static final String EXTRACTED_IMAGE_HEIGHT = "extracted-image-height";
  
  /**
   * Extracted image width.
   */
  public static final String EXTRACTED_IMAGE_WIDTH = "extracted-image-width";
  
  /**
   * Pattern.
   */
  public static final String PATTERN = "pattern";
  
  /**
   * Source attribute.
   */
  public static final String SOURCE = "source";
  
  /**
   * URL fragment.
   */
  public static final String URL_FRAGMENT = "url-fragment";
  
  /**
   * 'Format' attribute.
   */
  public static final String FORMAT = "format";
  
  /**
   * 'page'.
   */
  public static final String PAGE = "page";
  
  /**
   * 'pages'.
   */
  public static final String PAGES = "pages";
  
  /**
   * 'position'.
   */
  public static final String POSITION = "position";
  
  /**
   * 'URI' attribute.
   */
  public static final String URI = "uri";
  
  /**
   * 'Label' attribute.
   */
  public static final String LABEL = "label";
  
  /**
   * Form control attribute.
   */
  public static final String FORM_CONTROL = "form-control";
  
  /**
   * Counter.
   */
  public static final String COUNTER = "counter";
  
  /**
   * Leader.
   */
  public static final String LEADER = "leader";
  
  /**
   * Target counter.
   */
  public static final String TARGET_COUNTER = "target-counter";
  
  /**
   * Text attribute.
   */
  public static final String TEXT = "text";
  
  /**
   * Text attribute name.
   */
  public static final String CSS_TEXT = CSS_PREFIX + TEXT;
  
  /**
   * Content attribute.
   */
  public static final String CONTENT = "content";
  
  /**
   * Content element local name.
   */
  public static final String CSS_CONTENT = CSS_PREFIX + CONTENT;
  
  /**
   * Content on element.
   */
  public static final String CONTENT_ON_ELEMENT = "content-on-element";
  
  /**
   * String element local name.
   */
  public static final String CSS_STRING = CSS_PREFIX + "string";
  
  /**
   * URI element local name.
   */
  public static final String CSS_URI = CSS_PREFIX + URI;
  
  /**
   * Label element local name.
   */
  public static final String CSS_LABEL = CSS_PREFIX + LABEL;
  
  /**
   * Form control local name.
   */
  public static final String CSS_FORM_CONTROL = CSS_PREFIX + FORM_CONTROL;
  
  /**
   * Counter local name.
   */
  public static final String CSS_COUNTER = CSS_PREFIX + COUNTER;
  
  /**
   * Leader local name.
   */
  public static final String CSS_LEADER = CSS_PREFIX + LEADER;
  
  /**
   * Target counter local name.
   */
  public static final String CSS_TARGET_COUNTER = CSS_PREFIX + TARGET_COUNTER;
  
  /**
   * String set.
   */
  public static final String STRING_SET = "string-set";
  
  /**
   * PDF XMP meta elements prefix.
   */
  public static final String OXY_PDF_META = "oxy-pdf-meta";
  
  /**
   * String set element local name.
   */
  public static final String CSS_STRING_SET = CSS_PREFIX + STRING_SET;
  
  /**
   * Display name.
   */
  public static final String CSS_DISPLAY = CSS_PREFIX + "display";
  
  /**
   * Oxygen page group.
   */
  public static final String CSS_OXY_PAGE_GROUP = CSS_PREFIX + "oxy-page-group";
  
  /**
   * Table row.
   */
  public static final String CSS_TABLE_ROW = CSS_PREFIX + "table-row";
  
  /**
   * Table column.
   */
  public static final String CSS_TABLE_COLUMN = CSS_PREFIX + "table-column";
  
  /**
   * Page element.
   */
  public static final String CSS_PAGE = CSS_PREFIX + PAGE;
  
  /**
   * Pages element.
   */
  public static final String CSS_PAGES = CSS_PREFIX + PAGES;
  
  /**
   * Page start element.
   */
  public static final String CSS_PAGE_START = CSS_PREFIX + "page-start";
  
  /**
   * Page end element.
   */
  public static final String CSS_PAGE_END = CSS_PREFIX + "page-end";
  
  /**
   * Page start propagated from child.
   */
  public static final String CSS_PAGE_START_PROPAGATED_FROM_CHILD = CSS_PREFIX + "page-start-propagated-from-child";
  
  /**
   * Unset index is -1.
   */
  public static final int UNSET_INDEX = -1;
  
  /**
   * Before pseudo element.
   */
  public static final String CSS_BEFORE = CSS_PREFIX + "before";
  
  /**
   * After pseudo element.
   */
  public static final String CSS_AFTER = CSS_PREFIX + "after";
  
  /**
   * True value.
   */
  public static final String TRUE_VALUE = "true";
  
  /**
   * Path to the default CSS file used by the Chemistry plugin.
   */
  public static final String DEFAULT_CSS_PATH = "/chemistry-default.css";
  
  /**
   * Path to the CSS file used by the Chemistry plugin if image maps
   * substitution is enabled.
   */
  public static final String IMAGE_MAPS_SVG_CSS_PATH =
      "/chemistry-default-for-image-maps-svgs.css";

  /**
   * Private constructor for a utility class.
   */
  private ChemistryConstants() {
    // Utility class
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
