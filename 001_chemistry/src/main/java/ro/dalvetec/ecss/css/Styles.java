package ro.dalvetec.ecss.css;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.css.sac.LexicalUnit;

import ro.dalvetec.exml.view.graphics.Color;

/**
 * The computed style of an element or pseudo-element: one value per property slot. The table of
 * slots gives each property's name, whether it is inherited and its initial value.
 */
public class Styles implements Cloneable {
  /**
   * NAMES, INHERITED and INITIAL are parallel lists indexed by slot. They must be declared before
   * the KEY_ constants, because static initializers run in text order and def would otherwise
   * reach null lists while the class loads.
   */
  private static final List<String> NAMES = new ArrayList<>();
  private static final List<Boolean> INHERITED = new ArrayList<>();
  private static final List<Object> INITIAL = new ArrayList<>();

  /** Display. */
  public static final int KEY_DISPLAY = def("display", false, "inline");
  /** The content property, as StaticContent[]. */
  public static final int KEY_MIXED_CONTENT = def("content", false, null);
  /** Link target, as String. */
  public static final int KEY_LINK = def("link", false, null);
  /** Background image, as URIContent. */
  public static final int KEY_BACKGROUND_IMAGE = def("background-image", false, null);
  /** Image replacing the content, as URIContent. */
  public static final int KEY_OXY_FOREGROUND_IMAGE = def("-oxy-foreground-image", false, null);
  /** Video cover image, as URIContent. */
  public static final int KEY_OXY_VIDEO_COVER = def("-oxy-video-cover", false, null);
  /** Text decoration lines, as String[]. */
  public static final int KEY_TEXT_DECORATION_LINE = def("text-decoration-line", false, new String[] {"none"});
  /** Text decoration colour. */
  public static final int KEY_TEXT_DECORATION_COLOR = def("text-decoration-color", false, null);
  /** Text decoration style. */
  public static final int KEY_TEXT_DECORATION_STYLE = def("text-decoration-style", false, "solid");
  /** List marker image, as URIContent. */
  public static final int KEY_LIST_STYLE_IMAGE = def("list-style-image", true, null);
  /** Viewer zoom of the PDF. */
  public static final int KEY_OXY_PDF_VIEWER_ZOOM = def("-oxy-pdf-viewer-zoom", false, null);
  /** Border widths. */
  public static final int KEY_BORDER_TOP_WIDTH = def("border-top-width", false, "medium");
  /** Border widths. */
  public static final int KEY_BORDER_RIGHT_WIDTH = def("border-right-width", false, "medium");
  /** Border widths. */
  public static final int KEY_BORDER_BOTTOM_WIDTH = def("border-bottom-width", false, "medium");
  /** Border widths. */
  public static final int KEY_BORDER_LEFT_WIDTH = def("border-left-width", false, "medium");
  /** Border styles. */
  public static final int KEY_BORDER_TOP_STYLE = def("border-top-style", false, "none");
  /** Border styles. */
  public static final int KEY_BORDER_RIGHT_STYLE = def("border-right-style", false, "none");
  /** Border styles. */
  public static final int KEY_BORDER_BOTTOM_STYLE = def("border-bottom-style", false, "none");
  /** Border styles. */
  public static final int KEY_BORDER_LEFT_STYLE = def("border-left-style", false, "none");
  /** Outline width. */
  public static final int KEY_OUTLINE_WIDTH = def("outline-width", false, "medium");
  /** Outline style. */
  public static final int KEY_OUTLINE_STYLE = def("outline-style", false, "none");
  /** Editor folding (not written). */
  public static final int KEY_NON_FOLDABLE_CHILD_NAME = def("-oxy-not-foldable-child", false, null);
  /** Editor folding (not written). */
  public static final int KEY_FOLDABLE = def("-oxy-foldable", false, null);
  /** Editor placeholders (not written). */
  public static final int KEY_SHOW_PLACEHOLDER = def("-oxy-show-placeholder", false, null);
  /** Counter increments. */
  public static final int KEY_COUNTER_INCREMENT = def("counter-increment", false, "none");
  /** Display imposed by the engine (not written). */
  public static final int KEY_IMPOSED_DISPLAY = def("-oxy-imposed-display", false, null);
  /** The font shorthand (expanded, not written). */
  public static final int KEY_FONT = def("font", false, null);
  /** Empty cells. */
  public static final int KEY_EMPTY_CELLS_BOOLEAN = def("empty-cells", true, "show");
  /** White space handling of direct text (not written). */
  public static final int KEY_DIRECT_WHITESPACE = def("-oxy-direct-whitespace", false, null);
  /** Running strings, as Map of name to StaticContent[]. */
  public static final int KEY_STRING_SET = def("string-set", false, null);
  /** Bookmark label, as StaticContent[]. */
  public static final int KEY_BOOKMARK_LABEL = def("bookmark-label", false, null);
  /** PDF metadata, as Map of name to StaticContent[]. */
  public static final int KEY_OXY_PDF_META_CUSTOM = def("-oxy-pdf-meta-custom", false, null);
  /** PDF metadata, as StaticContent[]. */
  public static final int KEY_OXY_PDF_META_AUTHOR = def("-oxy-pdf-meta-author", false, null);
  /** PDF metadata, as StaticContent[]. */
  public static final int KEY_OXY_PDF_META_TITLE = def("-oxy-pdf-meta-title", false, null);
  /** PDF metadata, as StaticContent[]. */
  public static final int KEY_OXY_PDF_META_DESCRIPTION = def("-oxy-pdf-meta-description", false, null);
  /** PDF metadata, as StaticContent[]. */
  public static final int KEY_OXY_PDF_META_COPYRIGHT = def("-oxy-pdf-meta-copyright", false, null);
  /** PDF metadata, as StaticContent[]. */
  public static final int KEY_OXY_PDF_META_COPYRIGHTED = def("-oxy-pdf-meta-copyrighted", false, null);
  /** PDF metadata, as StaticContent[]. */
  public static final int KEY_OXY_PDF_META_COPYRIGHT_URL = def("-oxy-pdf-meta-copyright-url", false, null);
  /** PDF metadata, as StaticContent[]. */
  public static final int KEY_OXY_PDF_META_KEYWORDS = def("-oxy-pdf-meta-keywords", false, null);
  /** PDF metadata, as StaticContent[]. */
  public static final int KEY_OXY_PDF_META_KEYWORD = def("-oxy-pdf-meta-keyword", false, null);
  /** Font weight, as Integer. */
  public static final int KEY_FONT_WEIGHT = def("font-weight", true, 400);
  /** Image resolution. */
  public static final int KEY_IMAGE_RESOLUTION = def("image-resolution", true, null);
  /** Float. */
  public static final int KEY_FLOAT = def("float", false, "none");
  /** Named page, {@code null} for auto. */
  public static final int KEY_PAGE = def("page", false, null);
  /** Position. */
  public static final int KEY_POSITION = def("position", false, "static");
  /** Font size, in points as Float. */
  public static final int KEY_FONT_SIZE = def("font-size", true, 12f);
  /** Colour. */
  public static final int KEY_COLOR = def("color", true, new Color(0, 0, 0, 255));
  /** Direction. */
  public static final int KEY_DIRECTION = def("direction", true, "ltr");
  /** Counter resets. */
  public static final int KEY_COUNTER_RESET = def("counter-reset", false, "none");
  /** List style type. */
  public static final int KEY_LIST_STYLE_TYPE = def("list-style-type", true, "disc");
  /** Rotation angle from transform: rotate(), as Integer. */
  public static final int KEY_TRANSFORM_ROTATION = def("transform-rotation", false, null);

  static {
    // Runs after every KEY_ constant, so these slots come after them and have no named constant;
    // only getPropertyIndex finds them. Each side adds four slots: border color, margin, padding
    // and the bare side name.
    for (String side : new String[] {"top", "right", "bottom", "left"}) {
      def("border-" + side + "-color", false, null);
      def("margin-" + side, false, "0");
      def("padding-" + side, false, "0");
      def(side, false, "auto");
    }
    // Flat triples of name, inherited flag and initial value. The length must stay a multiple of
    // three; the trailing comma adds no element.
    Object[] table = {
      "font-family", true, null, "font-style", true, "normal", "font-variant", true, "normal",
      "line-height", true, "normal", "text-align", true, "start", "text-align-last", true, "auto",
      "text-indent", true, "0", "text-transform", true, "none", "white-space", true, "normal",
      "letter-spacing", true, "normal", "word-spacing", true, "normal", "visibility", true, "visible",
      "list-style-position", true, "outside", "hyphens", true, "manual", "orphans", true, "2",
      "widows", true, "2", "border-collapse", true, "separate", "border-spacing", true, "0",
      "caption-side", true, "top", "outline-color", false, null, "background-color", false, null,
      "background-repeat", false, "repeat", "background-position", false, "0% 0%",
      "width", false, "auto", "height", false, "auto", "min-width", false, "0", "min-height", false, "0",
      "max-width", false, "none", "max-height", false, "none", "clear", false, "none",
      "vertical-align", false, "baseline", "page-break-before", false, "auto",
      "page-break-after", false, "auto", "page-break-inside", false, "auto", "overflow", false, "visible",
      "column-count", false, "auto", "column-gap", false, "normal", "column-span", false, "none",
      "table-layout", false, "auto", "-oxy-page-group", false, "auto", "bookmark-level", false, "none",
      "z-index", false, "auto", "opacity", false, "1",
    };
    // Steps by three. A missing entry throws ArrayIndexOutOfBoundsException, and a non-Boolean
    // flag throws ClassCastException, both while the class loads.
    for (int i = 0; i < table.length; i += 3) {
      def((String) table[i], (Boolean) table[i + 1], table[i + 2]);
    }
  }

  /**
   * The number of property slots.
   */
  protected static int propertyCount = NAMES.size();

  /**
   * propertyCount is read after the static block, so the array has one place per slot; a def call
   * placed after propertyCount would add a slot the array has no room for.
   */
  private Object[] values = new Object[propertyCount];

  /**
   * @param initial {@code true} to start with the initial values of all properties.
   */
  public Styles(boolean initial) {
    // Without initial values every slot starts null, and getters such as getDisplay and
    // getTextDecorationLine fall back to defaults.
    if (initial) {
      // toArray fills this array in place, since it has exactly one place per slot. The initial
      // values are shared references, so the String[] of text-decoration-line and the Color are
      // the same objects in every Styles.
      INITIAL.toArray(values);
    }
  }

  /**
   * Appends to the three lists together, so one slot number indexes all of them. The first call,
   * display, gets slot 0, and content gets slot 1.
   */
  private static int def(String name, boolean inherited, Object initial) {
    NAMES.add(name);
    INHERITED.add(inherited);
    INITIAL.add(initial);
    return NAMES.size() - 1;
  }

  /**
   * @param property The slot.
   * @return The property name.
   */
  public static String getPropertyName(int property) {
    // Throws IndexOutOfBoundsException for a slot outside 0 to propertyCount - 1.
    return NAMES.get(property);
  }

  /**
   * @param name A property name.
   * @return The slot, -1 if the property is not known.
   */
  public static int getPropertyIndex(String name) {
    // Linear search; def does not reject a repeated name, and indexOf returns the first slot with
    // it.
    return NAMES.indexOf(name);
  }

  /**
   * @param property The slot.
   * @return {@code true} if the property is inherited.
   */
  public static boolean isInheritable(int property) {
    return INHERITED.get(property);
  }

  /**
   * @param property The slot.
   * @return The initial value.
   */
  public static Object getInitialValue(int property) {
    return INITIAL.get(property);
  }

  /**
   * @return The number of property slots.
   */
  public int getRecognizedPropertiesNumber() {
    return propertyCount;
  }

  /**
   * @param property The slot.
   * @param value    The computed value.
   */
  public void setProperty(int property, Object value) {
    // The value is not checked against the type named for the slot; getters such as
    // getMixedContent cast and throw ClassCastException on a wrong type.
    values[property] = value;
  }

  /**
   * @param property    The slot.
   * @param value       The computed value.
   * @param lexicalUnit The declared value it was computed from.
   */
  public void setProperty(int property, Object value, LexicalUnit lexicalUnit) {
    values[property] = value;
  }

  /**
   * @param property The slot.
   * @return The computed value.
   */
  public Object getProperty(int property) {
    return values[property];
  }

  /**
   * @param property The slot.
   * @return The declared value; these styles keep none.
   */
  public LexicalUnit getLexicalUnit(int property) {
    return null;
  }

  /**
   * @return The link target, {@code null} if none.
   */
  public String getLinkURL() {
    return (String) values[KEY_LINK];
  }

  /**
   * @return The display; inline-block is reported as block.
   */
  public String getDisplay() {
    Object display = values[KEY_DISPLAY];
    // A null slot reads as inline. inline-block reads as block, so isInline is false for it while
    // isInlineBlockInCSS still sees the declared keyword.
    return display == null ? "inline" : "inline-block".equals(display) ? "block" : (String) display;
  }

  /**
   * @return {@code true} for the display that follows the content (-oxy-morph).
   */
  public boolean isMorphDisplay() {
    return "-oxy-morph".equals(values[KEY_DISPLAY]);
  }

  /**
   * @return {@code true} if the CSS declares inline-block.
   */
  public boolean isInlineBlockInCSS() {
    return "inline-block".equals(values[KEY_DISPLAY]);
  }

  /**
   * @return {@code true} for inline display.
   */
  public boolean isInline() {
    // Goes through getDisplay, so a null slot counts as inline and inline-block does not.
    return "inline".equals(getDisplay());
  }

  /**
   * @return The generated content, {@code null} if none.
   */
  public StaticContent[] getMixedContent() {
    return (StaticContent[]) values[KEY_MIXED_CONTENT];
  }

  /**
   * @return The decoration lines, {"none"} if none.
   */
  public String[] getTextDecorationLine() {
    String[] lines = (String[]) values[KEY_TEXT_DECORATION_LINE];
    // A null slot reads as {"none"}. When the slot is set, the stored array itself is returned, so
    // changing it changes these styles.
    return lines == null ? new String[] {"none"} : lines;
  }

  /**
   * @return The border style.
   */
  public String getBorderLeftStyle() {
    // String.valueOf turns an unset slot into the text "null", not a null reference; the same
    // holds for the other style getters.
    return String.valueOf(values[KEY_BORDER_LEFT_STYLE]);
  }

  /**
   * @return The border style.
   */
  public String getBorderRightStyle() {
    return String.valueOf(values[KEY_BORDER_RIGHT_STYLE]);
  }

  /**
   * @return The border style.
   */
  public String getBorderTopStyle() {
    return String.valueOf(values[KEY_BORDER_TOP_STYLE]);
  }

  /**
   * @return The border style.
   */
  public String getBorderBottomStyle() {
    return String.valueOf(values[KEY_BORDER_BOTTOM_STYLE]);
  }

  /**
   * @return The outline style.
   */
  public String getOutlineStyle() {
    return String.valueOf(values[KEY_OUTLINE_STYLE]);
  }

  /**
   * @return "rtl" or "ltr", as the literal (interned) strings.
   */
  public String getDirection() {
    // Any value other than rtl, null included, gives ltr.
    return "rtl".equals(values[KEY_DIRECTION]) ? "rtl" : "ltr";
  }

  @Override
  public Styles clone() {
    try {
      Styles styles = (Styles) super.clone();
      // super.clone copies only the array reference; cloning the array gives the copy its own
      // slots, but values inside such as arrays and maps stay shared.
      styles.values = values.clone();
      return styles;
    } catch (CloneNotSupportedException e) {
      // Cannot happen, since the class implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    // deepEquals compares nested arrays such as the decoration lines by content, so equal but
    // distinct arrays still match.
    return obj instanceof Styles && Arrays.deepEquals(values, ((Styles) obj).values);
  }

  @Override
  public int hashCode() {
    // deepHashCode agrees with deepEquals. Changing a slot of styles used as a map key changes its
    // hash.
    return Arrays.deepHashCode(values);
  }
}
