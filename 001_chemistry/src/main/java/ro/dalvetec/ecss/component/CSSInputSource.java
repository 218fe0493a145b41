package ro.dalvetec.ecss.component;

import org.w3c.css.sac.InputSource;

/**
 * A style sheet with its origin: 0 for the bundled default, 2 for a style sheet of the user.
 */
public class CSSInputSource {
  private final InputSource cssInputSource;
  /**
   * Stored as given with no range check; the class comment names only the values 0 and 2.
   */
  private final byte origin;

  /**
   * @param cssInputSource The style sheet.
   * @param origin         The origin; sheets of a higher origin win the cascade.
   */
  public CSSInputSource(InputSource cssInputSource, byte origin) {
    this.cssInputSource = cssInputSource;
    this.origin = origin;
  }

  /**
   * @return The style sheet.
   */
  public InputSource getCssInputSource() {
    return cssInputSource;
  }

  /**
   * @return The origin.
   */
  public byte getOrigin() {
    return origin;
  }
}
