package org.apache.fop.image.loader.batik;

/**
 * Stand-in for the product's SVG loader settings, an addition to Apache FOP that no published FOP
 * has. It only holds the values it is given; stock FOP resolves SVG references against the FOP base
 * URI and expands no XPath in SVG templates.
 */
public final class InputDocumentLoader {

  /**
   * The URL of the input document.
   */
  private static String inputUrl;

  /**
   * <code>true</code> to expand parametrized XPaths in SVG metadata.
   */
  private static boolean expandXpathInSvgTemplates;

  private InputDocumentLoader() {
  }

  /**
   * @param url The URL of the input document.
   */
  public static void setInputUrl(String url) {
    inputUrl = url;
  }

  /**
   * @param expand <code>true</code> to expand parametrized XPaths in SVG metadata.
   */
  public static void setShouldExpandXpathInSvgTemplates(boolean expand) {
    expandXpathInSvgTemplates = expand;
  }
}
