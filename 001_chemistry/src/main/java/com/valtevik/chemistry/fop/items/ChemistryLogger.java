package com.valtevik.chemistry.fop.items;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the items to a PDF as sticky notes (text annotations), each one at the named destination
 * that anchors it.
 */
public class ChemistryLogger {
  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(ChemistryLogger.class);

  /**
   * The size of a note icon, in points.
   */
  private static final float ICON_SIZE = 20;

  /**
   * The PDF document.
   */
  private PDDocument document;

  /**
   * The items provider.
   */
  private ItemProvider items;

  /**
   * @param document The PDF document.
   * @param items    The items provider.
   */
  public ChemistryLogger(PDDocument document, ItemProvider items) {
    this.document = document;
    this.items = items;
  }

  /**
   * Adds a text annotation for each item whose destination is found in the document.
   * 
   * @throws IOException If the document cannot be read.
   */
  public void addLinkAnnotations() throws IOException {
    List<Item> list = items.getItems();
    for (Item item : list) {
      PDNamedDestination name = new PDNamedDestination(item.getId());
      // An item whose id names no destination is only logged and skipped; the others still get
      // their notes.
      PDPageDestination dest = document.getDocumentCatalog().findNamedDestinationPage(name);
      if (dest == null) {
        logger.warn("No destination '{}' for the sticky note: it is not added.", item.getId());
        continue;
      }
      // Some destinations hold only a page number, so the page is then looked up by index.
      PDPage page = dest.getPage() != null ? dest.getPage() : document.getPage(dest.retrievePageNumber());
      float left = 0;
      // Without XYZ coordinates the note goes to the top left corner, PDF y growing upward from
      // the bottom.
      float top = page.getMediaBox().getHeight();
      if (dest instanceof PDPageXYZDestination) {
        PDPageXYZDestination xyz = (PDPageXYZDestination) dest;
        // Negative coordinates count as unset: left becomes 0, top falls back to the page top.
        left = Math.max(xyz.getLeft(), 0);
        top = xyz.getTop() >= 0 ? xyz.getTop() : top;
      }
      PDAnnotationText note = new PDAnnotationText();
      // The icon hangs below the anchor; top 800 gives a 20-point square from y 780 to 800.
      note.setRectangle(new PDRectangle(left, top - ICON_SIZE, ICON_SIZE, ICON_SIZE));
      note.setContents(item.getText());
      note.setTitlePopup(item.getAuthor());
      note.setModifiedDate(item.getDate());
      note.setName(PDAnnotationText.NAME_COMMENT);
      List<PDAnnotation> annotations = page.getAnnotations();
      annotations.add(note);
      // Set back so that the page keeps the list with the new note.
      page.setAnnotations(annotations);
    }
  }
}
