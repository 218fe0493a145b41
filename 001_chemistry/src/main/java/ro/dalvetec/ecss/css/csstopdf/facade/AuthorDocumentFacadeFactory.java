package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.File;
import java.io.StringReader;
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
    // The tree is parsed before any style sheet is loaded, since the HTML check and the style
    // element search need the root element.
    TreeDocument tree = TreeDocument.parse(document);
    CssLoader loader = new CssLoader();
    TreeElement root = (TreeElement) tree.getRootElement();
    // This is a mutable copy because Arrays.asList is fixed-size and the style elements are
    // inserted into it below.
    List<CSSInputSource> sources = new ArrayList<>(Arrays.asList(css));
    if ("html".equals(root.getLocalName())) {
      // Each style element goes after the linked style sheet before it, or after the default ones.
      int at = 0;
      // This skips the leading null and origin 0 entries, so style elements that come before any
      // matched link go right after them.
      while (at < sources.size() && (sources.get(at) == null || sources.get(at).getOrigin() == 0)) {
        at++;
      }
      for (TreeElement e : styleSheetElements(root, new ArrayList<>())) {
        if ("style".equals(e.getLocalName())) {
          InputSource sheet = new InputSource(new StringReader(e.text()));
          sheet.setURI(tree.systemId);
          // Incrementing keeps several style elements in document order relative to one another.
          sources.add(at++, new CSSInputSource(sheet, (byte) 2));
        } else {
          String uri = CSSDetectorFacade.resolve(tree.systemId, e.getAttributeText("href"));
          // The search starts at the insertion point, so a link only moves it forward. A link with
          // no matching source leaves it unchanged.
          for (int i = at; i < sources.size(); i++) {
            if (sources.get(i) != null && uri.equals(sources.get(i).getCssInputSource().getURI())) {
              at = i + 1;
              break;
            }
          }
        }
      }
    }
    loader.load(sources.toArray(new CSSInputSource[0]));
    return new AuthorDocumentFacade(tree, new StyleSheetFacade(tree, loader, stylesFactory), loader.fontFaces);
  }

  /**
   * @param e      The element whose descendants are searched.
   * @param result Where the <code>style</code> elements and style sheet links are added.
   * @return The result, in document order.
   */
  private static List<TreeElement> styleSheetElements(TreeElement e, List<TreeElement> result) {
    for (TreeElement child : e.elements()) {
      if ("style".equals(child.getLocalName()) || "link".equals(child.getLocalName())
          && CSSDetectorFacade.isStyleSheetLink(child.getAttributeText("rel"), child.getAttributeText("href"))) {
        result.add(child);
      } else {
        // Descendants of a matched style or link element are not searched.
        styleSheetElements(child, result);
      }
    }
    return result;
  }
}
