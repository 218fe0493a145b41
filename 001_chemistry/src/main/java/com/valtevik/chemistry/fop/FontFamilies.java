package com.valtevik.chemistry.fop;

import java.util.Set;
import java.util.TreeSet;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the font family names that FOP would see when rendering to PDF with the factory's current
 * configuration.
 */
public class FontFamilies {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(FontFamilies.class);
  
  /**
   * @param fopFactory The FopFactory.
   * 
   * @return The set with all available font families.
   * 
   * @throws FOPException if setting up the fonts fails.
   */
  public Set<String> getFontFamilies(FopFactory fopFactory) throws FOPException {
    FontInfo fontInfo = createFontInfo(fopFactory);

    // A TreeSet drops the duplicate names that different styles and weights of one family produce,
    // and keeps them sorted.
    Set<String> result = new TreeSet<String>();
    for (FontTriplet triplet : fontInfo.getFontTriplets().keySet()) {
      result.add(triplet.getName());
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Available font families, detected by FOP: ");
      for (String name : result) {
        logger.debug(">> {}", name);
      }
    }

    return result;
  }

  /**
   * Create a FontInfo object based on the current configuration.
   *
   * @return a newly created FontInfo object
   * @throws FOPException if setting up the FontInfo fails
   * @param fopFactory The FopFactory used to create the PDF document handler.
   */
  private FontInfo createFontInfo(FopFactory fopFactory) throws FOPException {
    FOUserAgent userAgent = fopFactory.newFOUserAgent();
    // The PDF document handler is used only so that its configurator registers the fonts a PDF
    // output would have.
    IFDocumentHandler documentHandler = fopFactory.getRendererFactory().createDocumentHandler(userAgent, MimeConstants.MIME_PDF);
    IFDocumentHandlerConfigurator configurator = documentHandler.getConfigurator();
    FontInfo fontInfo = new FontInfo();
    // Fonts are set up for the handler's own MIME type, so the triplets reflect the PDF font
    // configuration.
    configurator.setupFontInfo(documentHandler.getMimeType(), fontInfo);
    documentHandler.setFontInfo(fontInfo);

    return fontInfo;
  }
}
