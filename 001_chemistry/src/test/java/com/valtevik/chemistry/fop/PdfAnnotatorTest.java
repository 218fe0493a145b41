/*
 * Exercises PdfAnnotator, which sets the opening zoom, adds text notes and applies PDF protection
 * to a PDF from the FOP stage. Also covers PdfStreamWriter, which copies the final bytes to an
 * output stream. PDFs are built with the Pdfs helpers from an FO with 200 by 300 point pages. They
 * are then reloaded with PDFBox, with the user password where protection is on. The annotator
 * reads the note items and the zoom through suppliers, so each case passes lambdas.
 */
package com.valtevik.chemistry.fop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.fop.items.Item;

class PdfAnnotatorTest {
  /**
   * Through Pdfs.options this folder is both the security workspace and the FOP install folder.
   */
  @TempDir
  File dir;

  @Test
  void zoomNotesAndProtection() throws Exception {
    OxygenPDFChemistryOptions options = Pdfs.options(dir);
    options.setPdfSecurityEnabled(true);
    options.setPdfSecurityNoprint(true);
    options.setPdfSecurityUserPassword("u");
    // fox:destination exports the block id n1 as a named destination, the id the note item below
    // refers to.
    String fo = Pdfs.fo("<fo:block>Intro</fo:block><fo:block id='n1' space-before='100pt'>Changed</fo:block>")
        .replace("</fo:layout-master-set>", "</fo:layout-master-set><fox:destination internal-destination='n1'/>");
    StreamSource pdf = Pdfs.pdf(fo, dir, options, null);
    List<Item> items = List.of(new Item("n1", "Ann", "D:20260101120000", "Check this"));
    // The zoom "fit-page" is expected to become a page-fit destination in the open action.
    pdf = new PdfAnnotator(() -> items, () -> "fit-page", options).transform(pdf);
    try (PDDocument doc = PDDocument.load(pdf.getInputStream(), "u")) {
      assertTrue(((PDActionGoTo) doc.getDocumentCatalog().getOpenAction()).getDestination() instanceof PDPageFitDestination);
      PDAnnotationText note = (PDAnnotationText) doc.getPage(0).getAnnotations().get(0);
      assertEquals("Check this", note.getContents());
      assertEquals("Ann", note.getTitlePopup());
      // Below "Intro" and the 100pt space: the top of the page is at 300pt.
      assertTrue(note.getRectangle().getUpperRightY() < 190, note.getRectangle().toString());
      // The document is opened with the user password, so owner permission is absent, and noprint
      // clears printing.
      assertFalse(doc.getCurrentAccessPermission().isOwnerPermission());
      assertFalse(doc.getCurrentAccessPermission().canPrint());
    }
  }

  @Test
  void noHighQualityPrintKeepsPlainPrinting() throws Exception {
    OxygenPDFChemistryOptions options = Pdfs.options(dir);
    options.setPdfSecurityEnabled(true);
    options.setPdfSecurityNoprinthq(true);
    options.setPdfSecurityUserPassword("u");
    // An unencrypted PDF: its permissions come from the protection policy alone.
    StreamSource pdf = Pdfs.pdf(Pdfs.fo("<fo:block>Print</fo:block>"), dir, Pdfs.options(dir), null);
    pdf = new PdfAnnotator(() -> null, () -> "fit-page", options).transform(pdf);
    try (PDDocument doc = PDDocument.load(pdf.getInputStream(), "u")) {
      assertTrue(doc.getCurrentAccessPermission().canPrint());
      // noprinthq clears faithful, high-quality printing but keeps plain printing allowed.
      assertFalse(doc.getCurrentAccessPermission().canPrintFaithful());
    }
  }

  @Test
  void numericZoomWithoutNotes() throws Exception {
    OxygenPDFChemistryOptions options = Pdfs.options(dir);
    StreamSource pdf = Pdfs.pdf(Pdfs.fo("<fo:block>Zoom</fo:block>"), dir, options, null);
    // A numeric zoom of 1.5 is expected as an XYZ destination with zoom 1.5.
    pdf = new PdfAnnotator(() -> null, () -> "1.5", options).transform(pdf);
    try (PDDocument doc = PDDocument.load(pdf.getInputStream())) {
      PDActionGoTo open = (PDActionGoTo) doc.getDocumentCatalog().getOpenAction();
      assertEquals(1.5f, ((PDPageXYZDestination) open.getDestination()).getZoom());
    }
  }

  @Test
  void pdfIsWrittenToTheResult() throws Exception {
    // A one-element array lets the anonymous subclass record the close call.
    boolean[] closed = {false};
    ByteArrayOutputStream out = new ByteArrayOutputStream() {
      @Override
      public void close() {
        closed[0] = true;
      }
    };
    byte[] pdf = "%PDF-1.4 bytes".getBytes("UTF-8");
    // The writer returns null, copies the bytes unchanged and closes the stream it was given.
    assertNull(new PdfStreamWriter(() -> out).transform(new StreamSource(new ByteArrayInputStream(pdf))));
    assertArrayEquals(pdf, out.toByteArray());
    assertTrue(closed[0]);
  }
}
