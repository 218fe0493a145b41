package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.Reader;
import java.util.List;

import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.exml.view.FontLoadInfo;

/**
 * A parsed document with its styles, counters and table grids.
 */
public class AuthorDocumentFacade {
  private final TreeDocument document;
  private final StyleSheetFacade styleSheet;
  private final CountersManagerFacade counters;
  private final List<FontLoadInfo> fontFaces;

  /**
   * @param document   The document.
   * @param styleSheet The styles.
   * @param fontFaces  The font faces of the style sheets.
   */
  AuthorDocumentFacade(TreeDocument document, StyleSheetFacade styleSheet, List<FontLoadInfo> fontFaces) {
    // Package-private, so only this package builds facades.
    this.document = document;
    this.styleSheet = styleSheet;
    // The counters are built once here, from the same styles and document this facade holds.
    this.counters = new CountersManagerFacade(styleSheet, document);
    this.fontFaces = fontFaces;
  }

  /**
   * @return The controller that edits the document.
   */
  public AuthorDocumentController getController() {
    // The same TreeDocument serves as controller and as document, so edits through one show in the
    // other.
    return document;
  }

  /**
   * @return The document.
   */
  public AuthorDocument getDocument() {
    return document;
  }

  /**
   * @return The counters.
   */
  public CountersManagerFacade getCountersManagerFacade() {
    return counters;
  }

  /**
   * @return The styles.
   */
  public StyleSheetFacade getStylesheetFacade() {
    return styleSheet;
  }

  /**
   * @return The {@code @font-face} rules.
   */
  public List<FontLoadInfo> getFontFaces() {
    return fontFaces;
  }

  /**
   * @return The table grids.
   */
  public TableLogicalLayoutFacade getTableLogicalLayoutFacade() {
    // Each call builds a new grid facade over the same styles; nothing is kept between calls.
    return new TableLogicalLayoutFacade(styleSheet);
  }

  /**
   * @return The document as it is now, as XML.
   */
  public Reader getDocumentReader() {
    // Serializes on each call, so the text includes edits made before the call.
    return document.serialize();
  }
}
