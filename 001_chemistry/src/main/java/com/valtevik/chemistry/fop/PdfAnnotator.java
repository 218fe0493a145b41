package com.valtevik.chemistry.fop;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.pdf.action.MagnificationProvider;
import com.valtevik.chemistry.pdf.action.PdfOpenAction;
import com.valtevik.chemistry.fop.items.ChemistryLogger;
import com.valtevik.chemistry.fop.items.ItemProvider;
import com.valtevik.chemistry.pdf.security.ProtectionPolicyBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.transform.stream.StreamSource;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Stream transformer used to add link annotations and the open action to the
 * PDF document, and to protect it when security is enabled.
 */
public class PdfAnnotator implements StreamTransformer {

  /**
   * Link annotations provider.
   */
  private ItemProvider linkAnnotations;
  
  /**
   * Magnification provider.
   */
  private MagnificationProvider magnification;

  /**
   * Chemistry options.
   */
  private OxygenPDFChemistryOptions options;
  
  /**
   * Constructor.
   * 
   * @param linkAnnotations Item provider.
   * @param magnification Magnification provider.
   * @param options Chemistry options.
   */
  public PdfAnnotator(ItemProvider linkAnnotations, MagnificationProvider magnification, OxygenPDFChemistryOptions options) {
    // The providers and options are stored as given. transform calls them without a null check.
    this.linkAnnotations = linkAnnotations;
    this.magnification = magnification;
    this.options = options;
  }

  @Override
  public StreamSource transform(StreamSource source) throws TransformException {
    StreamSource result = source;
    // The PDF is parsed again only when there are link items or an open-action magnification.
    // Otherwise the input source is returned as it is.
    if (linkAnnotations.getItems() != null ||
        magnification.getMagnification() != null) {
      String password;
      // The owner password is preferred over the user password for opening a PDF that may be
      // encrypted.
      if (options.getPdfSecurityOwnerPassword() != null) {
        password = options.getPdfSecurityOwnerPassword();
      } else {
        password = options.getPdfSecurityUserPassword();
      }
      
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Try-with-resources closes the document even when annotation or saving fails.
      try (PDDocument doc = PDDocument.load(source.getInputStream(), password)) {
        if (magnification.getMagnification() != null) {
            new PdfOpenAction(doc, magnification).applyOpenAction();
        }

        // Add link annotations
        if (linkAnnotations.getItems() != null) {
          ChemistryLogger chemistryLogger =
              new ChemistryLogger(doc, linkAnnotations);
          
          chemistryLogger.addLinkAnnotations();
        }

        // Do we have to encrypt the document ?
        if (options.isPdfSecurityEnabled()) {
          // Apply protection
          doc.protect(new ProtectionPolicyBuilder(doc, options).createProtectionPolicy());
        }
        
        doc.save(baos);
      } catch (IOException e) {
        throw new TransformException("Cannot add annotations to the PDF.", e);
      }

      // The same StreamSource object is changed and returned, and its stream now holds the bytes
      // of the new PDF.
      result.setInputStream(new ByteArrayInputStream(baos.toByteArray()));
    }
    
    return result;
  }
}
