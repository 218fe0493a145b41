package ro.dalvetec.exml.view.graphics;

/**
 * A colour with red, green, blue and alpha components (0-255).
 */
public class Color {
  private final int red;
  private final int green;
  private final int blue;
  private final int alpha;

  /**
   * @param red   Red.
   * @param green Green.
   * @param blue  Blue.
   * @param alpha Alpha, 255 for opaque.
   */
  public Color(int red, int green, int blue, int alpha) {
    this.red = red;
    this.green = green;
    this.blue = blue;
    this.alpha = alpha;
  }

  /**
   * @return The CSS text, {@code rgb(r,g,b)} or {@code rgba(r,g,b,a)}.
   */
  @Override
  public String toString() {
    // Alpha is written as a fraction. For example, 128 gives 128 / 255f, printed as 0.5019608.
    return alpha == 255 ? "rgb(" + red + "," + green + "," + blue + ")"
        : "rgba(" + red + "," + green + "," + blue + "," + alpha / 255f + ")";
  }

  @Override
  public boolean equals(Object obj) {
    // Colours compare by their CSS text. Components are not range-checked, and hashCode follows
    // the same text, so both stay consistent.
    return obj instanceof Color && obj.toString().equals(toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }
}
