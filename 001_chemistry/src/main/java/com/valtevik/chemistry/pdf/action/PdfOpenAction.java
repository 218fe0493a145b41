/*
 * Sets the PDF's open action so that the viewer shows the first page at the magnification supplied
 * by a MagnificationProvider. A value that parses as a number gives a zoom destination. Otherwise
 * it is matched against three fit keywords, and unknown values are only logged.
 */
package com.valtevik.chemistry.pdf.action;

import com.valtevik.chemistry.fop.items.ChemistryLogger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.util.NumberParserUtil;

/**
 * PDF Open description action processor.
 */
public class PdfOpenAction {
  /**
   * The processed PDF document.
   */
  private PDDocument document;
  /**
   * Provider of the magnification.
   */
  private MagnificationProvider magnification;
  
  /**
   * Logger for reporting.
   */
  private static final Logger logger = LoggerFactory.getLogger(ChemistryLogger.class);
  
  /**
   * Constructor.
   * 
   * @param document The processed PDF document.
   * @param magnification The magnification provider.
   */
  public PdfOpenAction(PDDocument document, MagnificationProvider magnification) {
    this.document = document;
    this.magnification = magnification;
  }

  /**
   * Sets the document open action on the first page, using a numeric zoom or
   * one of the fit-page, fit-width and fit-height values.
   */
  public void applyOpenAction() {
    PDDocumentCatalog docCatalog = document.getDocumentCatalog();
    String value = magnification.getMagnification();
    try {
      // A value that parses as a number becomes an XYZ destination on page 0 with that zoom; no
      // left or top coordinate is set.
      float zoom = NumberParserUtil.parseFloat(value);
      PDPageXYZDestination xyzDest = new PDPageXYZDestination();
      xyzDest.setPage(document.getPage(0));
      xyzDest.setZoom(zoom);
      PDActionGoTo link = new PDActionGoTo();
      link.setDestination(xyzDest);
      docCatalog.setOpenAction(link);
    } catch(ro.dalvetec.basic.util.NumberFormatException e) {
      PDPageDestination dest = null;
      switch (value) {
        case "fit-page":
          dest = new PDPageFitDestination();
          dest.setPage(document.getPage(0));
          break;
        case "fit-width":
          dest = new PDPageFitWidthDestination();
          dest.setPage(document.getPage(0));
          break;
        case "fit-height":
          dest = new PDPageFitHeightDestination();
          dest.setPage(document.getPage(0));
          break;
        // An unknown keyword is logged and leaves the catalog's open action unchanged.
        default:
          logger.error("Unrecognized magnification value: {}", value);
          break;
      }
      // dest stays null only in the default branch.
      if (dest != null) {
        PDActionGoTo link = new PDActionGoTo();
        link.setDestination(dest);
        docCatalog.setOpenAction(link);
      }
    }
  }
}
