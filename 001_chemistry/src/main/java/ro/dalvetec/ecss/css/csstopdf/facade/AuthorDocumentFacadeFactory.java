package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.File;
import java.util.function.Supplier;

import javax.xml.transform.stream.StreamSource;

import ro.dalvetec.ecss.component.CSSInputSource;
import ro.dalvetec.ecss.css.Styles;

/**
 * Parses a document and styles it.
 */
public class AuthorDocumentFacadeFactory {

  /**
   * @param document      The XML document.
   * @param css           The style sheets in cascade order; {@code null} entries are skipped.
   * @param stylesFactory Creates the styles records.
   * @param installDir    The installation folder (not used).
   * @return The styled document.
   * @throws Exception If the document cannot be parsed.
   */
  public AuthorDocumentFacade createFacade(StreamSource document, CSSInputSource[] css,
      Supplier<? extends Styles> stylesFactory, File installDir) throws Exception {
    TreeDocument tree = TreeDocument.parse(document);
    CssLoader loader = new CssLoader();
    loader.load(css);
    return new AuthorDocumentFacade(tree, new StyleSheetFacade(tree, loader, stylesFactory), loader.fontFaces);
  }
}
