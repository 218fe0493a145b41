package com.valtevik.chemistry.fop.notes;

import java.util.ArrayList;
import java.util.List;

import com.valtevik.chemistry.fop.items.Item;

import ro.dalvetec.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;

/**
 * Collects the tracked changes and comments of a document as PDF sticky notes. The documents the
 * program reads carry no change or comment marks that it defines, so no note is found.
 */
public class StickyNotesCollector {
  /**
   * Never filled, so getNotes always returns an empty list.
   */
  private final List<Item> notes = new ArrayList<>();

  /**
   * @param controller       The document controller.
   * @param root             The root element.
   * @param styleSheet       The styles.
   * @param showChangedText  {@code true} to put inserted text in the note content.
   */
  public StickyNotesCollector(AuthorDocumentController controller, AuthorElement root, StyleSheetFacade styleSheet,
      boolean showChangedText) {
    // Nothing to keep: there are no marks to read.
  }

  /**
   * Looks for change and comment marks.
   */
  public void collect() {
    // No marks are defined.
  }

  /**
   * @return The notes found.
   */
  public List<Item> getNotes() {
    // The same mutable list on every call, so anything a caller adds shows in later results.
    return notes;
  }
}
