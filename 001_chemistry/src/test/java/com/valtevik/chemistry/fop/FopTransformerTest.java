/*
 * Renders small FO documents to PDF, mostly through the Pdfs helper and once through
 * FopTransformer directly, and checks the results with PDFBox: page count and text, an evaluation
 * stamp, the message of a failing FO document, and whether a document CSS styles an embedded SVG.
 */
package com.valtevik.chemistry.fop;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

class FopTransformerTest {
  @TempDir
  File dir;

  @Test
  void foBecomesPdf() throws Exception {
    String fo = Pdfs.fo("<fo:block chfox:inch='1'>Hello chemistry</fo:block>")
        .replace("<fo:page-sequence ", "<fo:page-sequence chfox:rest-of-sequence='rest' ");
    try (PDDocument pdf = PDDocument.load(Pdfs.pdf(fo, dir, Pdfs.options(dir), null).getInputStream())) {
      assertEquals(1, pdf.getNumberOfPages());
      assertEquals("Hello chemistry", new PDFTextStripper().getText(pdf).trim());
    }
  }

  @Test
  void evaluationStampIsDrawnWhenAsked() throws Exception {
    StreamSource fo = new StreamSource(new StringReader(Pdfs.fo("<fo:block>Hi</fo:block>")));
    // Built directly rather than through Pdfs so the stamp can be asked for; the check looks for
    // its text in the extracted page text.
    FopTransformer stage = new FopTransformer(() -> null, () -> dir, Pdfs.options(dir), false, true, null);
    try (PDDocument pdf = PDDocument.load(stage.transform(fo).getInputStream())) {
      assertTrue(new PDFTextStripper().getText(pdf).contains("Evaluation version"));
    }
  }

  @Test
  void fopErrorQuotesTheFoLines() throws Exception {
    String fo = Pdfs.fo("<fo:block>one</fo:block>\n<fo:block>\n<fo:flow/>\n</fo:block>");
    TransformException e = assertThrows(TransformException.class, () -> Pdfs.pdf(fo, dir, Pdfs.options(dir), null));
    assertTrue(e.getMessage().contains("Content around the error"), e.getMessage());
    assertTrue(e.getMessage().contains("7: <fo:flow/>"), e.getMessage());
  }

  @Test
  void documentCssStylesEmbeddedSvg() throws Exception {
    File css = new File(dir, "svg.css");
    Files.writeString(css.toPath(), "rect { fill: red }");
    String fo = Pdfs.fo("<fo:block><fo:instream-foreign-object><svg xmlns='http://www.w3.org/2000/svg' width='50' height='50'>"
        + "<rect width='50' height='50'/></svg></fo:instream-foreign-object></fo:block>");
    OxygenPDFChemistryOptions options = Pdfs.options(dir);
    // Without the option the rectangle keeps its default black fill; with it, the red from the CSS
    // file applies.
    assertEquals(0x000000, centerOfSvg(fo, options, css));
    options.setCssForEmbeddedSvgAllowed(true);
    assertEquals(0xFF0000, centerOfSvg(fo, options, css));
  }

  private int centerOfSvg(String fo, OxygenPDFChemistryOptions options, File css) throws Exception {
    // Supplies the CSS file's URI as the only name.
    NamedItems names = () -> new String[] {css.toURI().toString()};
    try (PDDocument pdf = PDDocument.load(Pdfs.pdf(fo, dir, options, names).getInputStream())) {
      BufferedImage page = new PDFRenderer(pdf).renderImage(0);
      // Samples one pixel inside the rendered rectangle and drops the alpha byte.
      return page.getRGB(35, 35) & 0xFFFFFF;
    }
  }
}
