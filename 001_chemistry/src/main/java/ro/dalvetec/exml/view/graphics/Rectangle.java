package ro.dalvetec.exml.view.graphics;

/**
 * A size in pixels.
 */
public class Rectangle {
  /** The width. */
  public int width;
  /** The height. */
  public int height;

  /**
   * @param width  The width.
   * @param height The height.
   */
  public Rectangle(int width, int height) {
    // The fields are public and mutable, and no check keeps them non-negative.
    this.width = width;
    this.height = height;
  }
}
