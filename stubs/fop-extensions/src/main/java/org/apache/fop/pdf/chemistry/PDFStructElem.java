package org.apache.fop.pdf.chemistry;

/**
 * Stand-in for a static member that the product added to FOP's own
 * <code>org.apache.fop.pdf.PDFStructElem</code>. It only holds the flag: stock FOP always encrypts
 * the strings of the structure elements when encryption is on.
 */
public final class PDFStructElem {

  /**
   * <code>true</code> to encrypt the strings of the structure elements.
   */
  private static boolean encryptStructureElement = true;

  private PDFStructElem() {
  }

  /**
   * @param encrypt <code>true</code> to encrypt the strings of the structure elements.
   */
  public static void setIsEncryptStructureElement(boolean encrypt) {
    encryptStructureElement = encrypt;
  }
}
