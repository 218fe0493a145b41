package org.apache.fop.svg.chemistry;

/**
 * Stand-in for the static members that the product added to FOP's own
 * <code>org.apache.fop.svg.SVGUserAgent</code>: the CSS stylesheets given for SVG images.
 * {@link StyledPDFImageHandlerSVG} applies the user stylesheet to the SVG images of a PDF.
 */
public final class SVGUserAgent {

  /**
   * The URI of the stylesheet for the SVG images that stand for image maps.
   */
  private static String imageMapsStylesheetUri;

  /**
   * The URI of the user stylesheet applied to every SVG image, or <code>null</code>.
   */
  private static volatile String userStylesheetUri;

  private SVGUserAgent() {
  }

  /**
   * @param uri The URI of the stylesheet for the SVG images that stand for image maps.
   */
  public static void setImageMapsStylesheetUri(String uri) {
    // Stored only; nothing reads it, so it styles no image-map SVG.
    imageMapsStylesheetUri = uri;
  }

  /**
   * @param uri The URI of the user stylesheet applied to every SVG image.
   */
  public static void setUserStylesheetUri(String uri) {
    userStylesheetUri = uri;
  }

  /**
   * Clears the user stylesheet.
   */
  public static void removeUserStylesheetUri() {
    userStylesheetUri = null;
  }

  /**
   * @return The URI of the user stylesheet, or <code>null</code>.
   */
  static String getUserStylesheetUri() {
    return userStylesheetUri;
  }
}
