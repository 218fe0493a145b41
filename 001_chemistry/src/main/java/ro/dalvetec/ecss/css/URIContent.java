package ro.dalvetec.ecss.css;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A URI, such as an image, resolved against a base.
 */
public class URIContent extends StaticContent {
  private final String base;
  private final String uri;
  private final String cssSystemId;

  /**
   * @param base        The base URI, {@code null} for an absolute URI.
   * @param uri         The URI as written.
   * @param cssSystemId The style sheet that holds the URI.
   */
  public URIContent(String base, String uri, String cssSystemId) {
    this.base = base;
    this.uri = uri;
    this.cssSystemId = cssSystemId;
  }

  /**
   * @return The URI resolved against the base.
   * @throws MalformedURLException If it is not a URL.
   */
  public URL getCatalogExpandedURL() throws MalformedURLException {
    // A null base means uri must be absolute; otherwise a relative uri is resolved against the
    // base. A malformed base or uri throws.
    return base == null ? new URL(uri) : new URL(new URL(base), uri);
  }

  /**
   * @return The style sheet that holds the URI.
   */
  public String getCssSystemId() {
    return cssSystemId;
  }

  @Override
  public int getType() {
    return 1;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hash both use the resolved text, so URIs written differently but resolving
    // alike are equal; cssSystemId is not compared.
    return obj instanceof URIContent && toString().equals(obj.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public String toString() {
    try {
      return getCatalogExpandedURL().toString();
    } catch (MalformedURLException e) {
      // Falls back to the URI as written, so toString never throws.
      return uri;
    }
  }
}
