package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.xml.transform.stream.StreamSource;

import org.w3c.css.sac.InputSource;

import ro.dalvetec.ecss.component.CSSInputSource;
import ro.dalvetec.ecss.css.Styles;

/**
 * Parses a document and styles it.
 */
public class AuthorDocumentFacadeFactory {

  /**
   * @param document      The XML document.
   * @param css           The style sheets in cascade order; {@code null} entries are skipped. The
   *                      <code>style</code> elements of an HTML document are added among its
   *                      linked style sheets, in document order.
   * @param stylesFactory Creates the styles records.
   * @param installDir    The installation folder (not used).
   * @return The styled document.
   * @throws Exception If the document cannot be parsed.
   */
  public AuthorDocumentFacade createFacade(StreamSource document, CSSInputSource[] css,
      Supplier<? extends Styles> stylesFactory, File installDir) throws Exception {
    TreeDocument tree = TreeDocument.parse(document);
    CssLoader loader = new CssLoader();
    TreeElement root = (TreeElement) tree.getRootElement();
    List<CSSInputSource> sources = new ArrayList<>(Arrays.asList(css));
    if ("html".equals(root.getLocalName())) {
      int at = 0;
      while (at < sources.size() && (sources.get(at) == null || sources.get(at).getOrigin() == 0)) {
        at++;
      }
      addStyleElements(root, tree.systemId, sources, new int[] {at});
    }
    loader.load(sources.toArray(new CSSInputSource[0]));
    return new AuthorDocumentFacade(tree, new StyleSheetFacade(tree, loader, stylesFactory), loader.fontFaces);
  }

  /**
   * Puts the text of each <code>style</code> element after the linked style sheet before it.
   *
   * @param e        The element whose descendants are searched, in document order.
   * @param systemId The URL of the document, against which the style sheets resolve.
   * @param sources  The style sheets.
   * @param at       Where the next <code>style</code> element goes.
   * @throws MalformedURLException If a link cannot be resolved.
   */
  private static void addStyleElements(TreeElement e, String systemId, List<CSSInputSource> sources, int[] at)
      throws MalformedURLException {
    for (TreeElement child : e.elements()) {
      String rel = child.getAttributeText("rel");
      String href = child.getAttributeText("href");
      if ("link".equals(child.getLocalName()) && href != null && rel != null
          && rel.toLowerCase().matches("(.*\\s)?stylesheet(\\s.*)?")) {
        String uri = systemId != null ? new URL(new URL(systemId), href).toString() : href;
        for (int i = at[0]; i < sources.size(); i++) {
          if (sources.get(i) != null && uri.equals(sources.get(i).getCssInputSource().getURI())) {
            at[0] = i + 1;
            break;
          }
        }
      } else if ("style".equals(child.getLocalName())) {
        InputSource sheet = new InputSource(new StringReader(child.text()));
        sheet.setURI(systemId);
        sources.add(at[0]++, new CSSInputSource(sheet, (byte) 2));
      } else {
        addStyleElements(child, systemId, sources, at);
      }
    }
  }
}
