package ro.dalvetec.exml.view;

import java.util.List;

/**
 * A font declared with <code>@font-face</code>: its family, style, weight and the locations to load
 * it from.
 */
public class FontLoadInfo {
  /**
   * The font family.
   */
  private final String fontFamily;

  /**
   * The font style, or <code>null</code> for normal.
   */
  private final String fontStyle;

  /**
   * The font weight, or <code>null</code> for normal.
   */
  private final String fontWeight;

  /**
   * <code>true</code> if the style should be simulated from the regular font.
   */
  private final boolean simulateStyle;

  /**
   * The locations, in declaration order.
   */
  private final List<?> fontLocations;

  /**
   * @param fontFamily    The font family.
   * @param fontStyle     The font style, or <code>null</code>.
   * @param fontWeight    The font weight, or <code>null</code>.
   * @param simulateStyle <code>true</code> if the style should be simulated.
   * @param fontLocations The locations, in declaration order.
   */
  public FontLoadInfo(String fontFamily, String fontStyle, String fontWeight, boolean simulateStyle,
      List<?> fontLocations) {
    this.fontFamily = fontFamily;
    this.fontStyle = fontStyle;
    this.fontWeight = fontWeight;
    this.simulateStyle = simulateStyle;
    // The list is stored as given, not copied, so a caller's later changes show through
    // getFontLocations. Its element type is left open.
    this.fontLocations = fontLocations;
  }

  public String getFontFamily() {
    return fontFamily;
  }

  public String getFontStyle() {
    return fontStyle;
  }

  public String getFontWeight() {
    return fontWeight;
  }

  /**
   * True means the style or weight is to be simulated from the regular font, not loaded from a
   * face of its own.
   */
  public boolean isSimulateStyle() {
    return simulateStyle;
  }

  /**
   * @return The locations, in declaration order.
   */
  public List<?> getFontLocations() {
    // Returns the same list as was passed in, not a copy.
    return fontLocations;
  }
}
