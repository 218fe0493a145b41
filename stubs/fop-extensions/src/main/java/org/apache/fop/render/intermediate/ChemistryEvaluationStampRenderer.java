package org.apache.fop.render.intermediate;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Map;

import org.apache.fop.fonts.Base14Font;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.render.pdf.PDFDocumentHandler;
import org.apache.fop.render.pdf.PDFDocumentHandlerMaker;

/**
 * Stand-in for the product's evaluation stamp renderer, an addition to Apache FOP that no published
 * FOP has. It holds the flag it is given; while the flag is set, the PDF document handler made by
 * {@link PDFMaker} (registered in META-INF/services) writes an evaluation stamp on every page.
 */
public final class ChemistryEvaluationStampRenderer {

  /**
   * The single instance.
   */
  private static final ChemistryEvaluationStampRenderer INSTANCE = new ChemistryEvaluationStampRenderer();

  /**
   * The text of the stamp.
   */
  private static final String STAMP = "Evaluation version";

  /**
   * <code>true</code> if the stamp should be shown.
   */
  private boolean showStamp;

  private ChemistryEvaluationStampRenderer() {
  }

  /**
   * @return The single instance.
   */
  public static ChemistryEvaluationStampRenderer getInstance() {
    return INSTANCE;
  }

  /**
   * @param showStamp <code>true</code> if the stamp should be shown.
   */
  public void setShowStamp(boolean showStamp) {
    this.showStamp = showStamp;
  }

  /**
   * Makes FOP's PDF document handler, which writes the stamp on every page while the flag is set.
   */
  public static class PDFMaker extends PDFDocumentHandlerMaker {
    @Override
    public IFDocumentHandler makeIFDocumentHandler(IFContext ifContext) {
      if (!INSTANCE.showStamp) {
        return super.makeIFDocumentHandler(ifContext);
      }
      PDFDocumentHandler handler = new PDFDocumentHandler(ifContext) {
        private Dimension pageSize;
        private IFPainter painter;

        @Override
        public void startPage(int index, String name, String pageMasterName, Dimension size) throws IFException {
          pageSize = size;
          super.startPage(index, name, pageMasterName, size);
        }

        @Override
        public IFPainter startPageContent() throws IFException {
          painter = super.startPageContent();
          return painter;
        }

        @Override
        public void endPageContent() throws IFException {
          // An embedded font of the document when it has one, so that PDF/A and PDF/UA documents, all
          // of whose fonts must be embedded, can carry the stamp.
          FontTriplet font = new FontTriplet("Helvetica", "normal", 700);
          for (Map.Entry<FontTriplet, String> triplet : getFontInfo().getFontTriplets().entrySet()) {
            if (!(getFontInfo().getFonts().get(triplet.getValue()) instanceof Base14Font)) {
              font = triplet.getKey();
              break;
            }
          }
          painter.setFont(font.getName(), font.getStyle(), font.getWeight(), "normal", 10000, Color.RED);
          painter.drawText(10000, pageSize.height - 10000, 0, 0, null, STAMP);
          super.endPageContent();
        }
      };
      // As FOP's own maker does.
      if (ifContext.getUserAgent().isAccessibilityEnabled()) {
        ifContext.getUserAgent().setStructureTreeEventHandler(handler.getStructureTreeEventHandler());
      }
      return handler;
    }
  }
}
