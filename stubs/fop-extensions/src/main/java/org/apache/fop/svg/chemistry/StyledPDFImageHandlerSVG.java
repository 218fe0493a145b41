package org.apache.fop.svg.chemistry;

import java.awt.Rectangle;
import java.io.IOException;

import org.apache.fop.image.loader.batik.BatikUtil;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.pdf.PDFImageHandlerSVG;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.impl.ImageXMLDOM;
import org.w3c.dom.Document;

/**
 * Part of the stand-in for the product's SVG user agent: draws SVG images into a PDF like FOP's own
 * handler, after linking a copy of each SVG document to the user stylesheet of
 * {@link SVGUserAgent}, so that Batik applies it. Registered in META-INF/services ahead of FOP's
 * handler (lower priority value).
 */
public class StyledPDFImageHandlerSVG extends PDFImageHandlerSVG {

  @Override
  public int getPriority() {
    return super.getPriority() - 1;
  }

  @Override
  public void handleImage(RenderingContext context, Image image, Rectangle pos) throws IOException {
    String css = SVGUserAgent.getUserStylesheetUri();
    if (css != null) {
      ImageXMLDOM svg = (ImageXMLDOM) image;
      Document doc = BatikUtil.cloneSVGDocument(svg.getDocument());
      doc.insertBefore(doc.createProcessingInstruction("xml-stylesheet",
          "type=\"text/css\" href=\"" + css + "\""), doc.getDocumentElement());
      image = new ImageXMLDOM(svg.getInfo(), doc, svg.getRootNamespace());
    }
    super.handleImage(context, image, pos);
  }
}
