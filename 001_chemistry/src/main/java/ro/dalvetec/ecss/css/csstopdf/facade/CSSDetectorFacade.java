package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.xml.sax.InputSource;

import ro.dalvetec.basic.io.IOUtil;

/**
 * Detects the CSS that a document links: <code>xml-stylesheet</code> processing instructions and
 * HTML <code>link rel="stylesheet"</code> elements.
 */
public class CSSDetectorFacade {
  /**
   * An <code>xml-stylesheet</code> processing instruction.
   */
  private static final Pattern PI = Pattern.compile("<\\?xml-stylesheet\\s(.*?)\\?>", Pattern.DOTALL);

  /**
   * A pseudo-attribute of a processing instruction.
   */
  private static final Pattern PSEUDO_ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

  /**
   * @param source The document (or its start), as a character stream with its system ID.
   * 
   * @return The absolute URLs of the linked CSS, in document order, or <code>null</code> if there
   *         are none.
   * 
   * @throws IOException If the document cannot be read.
   */
  public String[] detectCSS(InputSource source) throws IOException {
    // The whole character stream is read, so the source must carry a character stream and not just
    // bytes.
    String content = IOUtil.read(source.getCharacterStream()).toString();
    List<String> hrefs = new ArrayList<>();
    Matcher pi = PI.matcher(content);
    while (pi.find()) {
      String href = null;
      // A processing instruction without a type pseudo-attribute counts as CSS.
      String type = "text/css";
      Matcher attr = PSEUDO_ATTR.matcher(pi.group(1));
      while (attr.find()) {
        // Group 2 holds a double-quoted value and group 3 a single-quoted one. Only one of them is
        // set.
        String value = attr.group(2) != null ? attr.group(2) : attr.group(3);
        if ("href".equals(attr.group(1))) {
          href = value;
        } else if ("type".equals(attr.group(1))) {
          type = value;
        }
      }
      // All processing-instruction hrefs precede all link hrefs, whatever their places in the
      // text.
      if (href != null && "text/css".equals(type)) {
        hrefs.add(href);
      }
    }
    // HtmlCleaner parses the same text as HTML. The true argument searches the whole tree, not
    // only the direct children.
    for (TagNode link : new HtmlCleaner().clean(content).getElementsByName("link", true)) {
      String href = link.getAttributeByName("href");
      if (isStyleSheetLink(link.getAttributeByName("rel"), href)) {
        hrefs.add(href);
      }
    }
    if (hrefs.isEmpty()) {
      return null;
    }
    String[] result = new String[hrefs.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = resolve(source.getSystemId(), hrefs.get(i));
    }
    return result;
  }

  /**
   * @param rel  The <code>rel</code> attribute of a <code>link</code> element, or <code>null</code>.
   * @param href Its <code>href</code> attribute, or <code>null</code>.
   * @return Whether the element links a style sheet.
   */
  static boolean isStyleSheetLink(String rel, String href) {
    // rel is matched as one whitespace-separated token, ignoring case. "Alternate StyleSheet"
    // matches, "stylesheets" does not.
    return href != null && rel != null && rel.toLowerCase().matches("(.*\\s)?stylesheet(\\s.*)?");
  }

  /**
   * @param systemId The URL of the document, or <code>null</code>.
   * @param href     A reference in the document.
   * @return The reference resolved against the document.
   * @throws MalformedURLException If the reference cannot be resolved.
   */
  static String resolve(String systemId, String href) throws MalformedURLException {
    // For example, "a.css" against "file:/d/x.html" gives "file:/d/a.css". Without a system ID the
    // href is returned unchanged and may stay relative.
    return systemId != null ? new URL(new URL(systemId), href).toString() : href;
  }
}
