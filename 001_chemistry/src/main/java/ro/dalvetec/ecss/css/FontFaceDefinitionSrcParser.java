package ro.dalvetec.ecss.css;

import java.net.URL;

/**
 * The values of the <code>src</code> descriptor of <code>@font-face</code>.
 */
public class FontFaceDefinitionSrcParser {

  /**
   * The kind of a font location.
   */
  public enum FontLocationType {
    /**
     * <code>local(name)</code>: a font installed on the system.
     */
    LOCAL,
    /**
     * <code>url(location)</code>: a font file.
     */
    REMOTE
  }

  /**
   * One location of a font.
   */
  public static class FontLocation {
    /**
     * The kind of location.
     */
    private final FontLocationType type;

    /**
     * The URL or the local font name.
     */
    private final String location;

    /**
     * The URL of the stylesheet that declares the font.
     */
    private final URL cssURL;

    /**
     * @param type     The kind of location.
     * @param location The URL (maybe relative to the stylesheet) or the local font name.
     * @param cssURL   The URL of the stylesheet that declares the font.
     */
    public FontLocation(FontLocationType type, String location, URL cssURL) {
      // Both kinds share one location field; type tells whether it holds a URL or a font name.
      this.type = type;
      this.location = location;
      this.cssURL = cssURL;
    }

    public FontLocationType getType() {
      return type;
    }

    /**
     * This is the base against which a relative remote location is resolved.
     */
    public URL getCssURL() {
      return cssURL;
    }

    /**
     * @return The URL of a remote location, maybe relative to the stylesheet.
     */
    public String getRemoteLocation() {
      // Reads the same field as getLocalFontName and checks no type, so look at getType first.
      return location;
    }

    /**
     * @return The font name of a local location.
     */
    public String getLocalFontName() {
      return location;
    }
  }
}
