package com.valtevik.chemistry.pdf.security;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.ProtectionPolicy;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

/**
 * Builder of the PDF protection policy.
 */
public class ProtectionPolicyBuilder {
  /**
   * The original underlying PDF document.
   */
  private PDDocument document;
  
  /**
   * PDF processor options container.
   */
  private OxygenPDFChemistryOptions options;

  /**
   * PDF security encryption key length.
   */
  private static final int ENCRYPTION_KEY_LENGTH = 128;

  /**
   * Constructor
   * 
   * @param document Original PDF document.
   * @param options PDF processor options.
   */
  public ProtectionPolicyBuilder(PDDocument document, OxygenPDFChemistryOptions options) {
    this.document = document;
    this.options = options;
  }
  
  /**
   * @return The created protection policy.
   */
  public ProtectionPolicy createProtectionPolicy() {
    // The document's current permission object is modified in place, then handed to the policy.
    AccessPermission ap = document.getCurrentAccessPermission();

    ap.setCanAssembleDocument(!options.isPdfSecurityNoassembledoc());
    ap.setCanExtractContent(!options.isPdfSecurityNocopy());
    ap.setCanExtractForAccessibility(!options.isPdfSecurityNoaccesscontent());
    ap.setCanFillInForm(!options.isPdfSecurityNofillinforms());
    ap.setCanModify(!options.isPdfSecurityNoedit());
    ap.setCanModifyAnnotations(!options.isPdfSecurityNoannotations());
    // High-quality (faithful) printing is allowed only when neither printing nor high-quality
    // printing is forbidden; the high-quality option alone leaves the plain print right.
    ap.setCanPrint(!options.isPdfSecurityNoprint());
    ap.setCanPrintFaithful(!options.isPdfSecurityNoprint() && !options.isPdfSecurityNoprinthq());

    // Without an owner password PDFBox would take the user password as the owner's, giving the user
    // all rights: a random one keeps the permissions in force.
    String ownerPassword = options.getPdfSecurityOwnerPassword();
    if (ownerPassword == null) {
      ownerPassword = UUID.randomUUID().toString();
    }
    // Create a ProtectionPolicy to describe the allowed operations for the
    // user.
    StandardProtectionPolicy spp = new StandardProtectionPolicy(ownerPassword,
            options.getPdfSecurityUserPassword(), ap);

    // Set the encryption key length to 128 bits.
    spp.setEncryptionKeyLength(ENCRYPTION_KEY_LENGTH);

    // Apply the new permissions to the document.
    spp.setPermissions(ap);
    
    return spp;
  }
}
