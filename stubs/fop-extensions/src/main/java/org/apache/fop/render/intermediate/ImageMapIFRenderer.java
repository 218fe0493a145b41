package org.apache.fop.render.intermediate;

/**
 * Stand-in for the product's image-map renderer, an addition to Apache FOP that no published FOP
 * has. It only holds the switches it is given; stock FOP draws no area numbers or shapes.
 */
public final class ImageMapIFRenderer {

  /**
   * <code>true</code> to draw the area numbers of image maps.
   */
  private static boolean showAreaNo;

  /**
   * <code>true</code> to draw the area shapes of image maps.
   */
  private static boolean showAreaShapes;

  private ImageMapIFRenderer() {
  }

  /**
   * @param show <code>true</code> to draw the area numbers of image maps.
   */
  public static void setShowImageMapsAreaNo(boolean show) {
    showAreaNo = show;
  }

  /**
   * @param show <code>true</code> to draw the area shapes of image maps.
   */
  public static void setShowImageMapsAreaShapes(boolean show) {
    showAreaShapes = show;
  }
}
