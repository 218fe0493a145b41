package com.valtevik.chemistry;

import java.io.File;
import java.net.URL;

/**
 * The options of a conversion, with their defaults. Subclasses may override a getter.
 */
public class OxygenPDFChemistryOptions {
  /** The URL of the input document. */
  private URL in;
  /** The installation folder. */
  private File installDir;
  /** The folder with fonts for FOP, searched recursively, or <code>null</code>. */
  private File fontsDir;
  /** The hyphenation base folder for FOP, or <code>null</code>. */
  private File hyphDir;
  /** The resolution of the images, in dots per inch. */
  private int imageResolutionDPI = 96;
  /** The PDF version, for example "1.7", or <code>null</code> for FOP's default. */
  private String pdfVersion;
  /** <code>true</code> to produce PDF/UA-1. */
  private boolean pdfUA;
  /** The PDF/A mode, for example "PDF/A-1b", or <code>null</code>. */
  private String pdfA;
  /** The folder that holds the temp and cache folders, or <code>null</code> for the system ones. */
  private File securityWorkspace;
  /** <code>true</code> to encrypt the PDF. */
  private boolean pdfSecurityEnabled;
  /** <code>true</code> to forbid content extraction for accessibility. */
  private boolean pdfSecurityNoaccesscontent;
  /** <code>true</code> to forbid changing annotations. */
  private boolean pdfSecurityNoannotations;
  /** <code>true</code> to forbid assembling the document. */
  private boolean pdfSecurityNoassembledoc;
  /** <code>true</code> to forbid copying content. */
  private boolean pdfSecurityNocopy;
  /** <code>true</code> to forbid editing. */
  private boolean pdfSecurityNoedit;
  /** <code>true</code> to forbid filling in forms. */
  private boolean pdfSecurityNofillinforms;
  /** <code>true</code> to forbid printing. */
  private boolean pdfSecurityNoprint;
  /** <code>true</code> to forbid high quality printing. */
  private boolean pdfSecurityNoprinthq;
  /** The password that opens the PDF, or <code>null</code>. */
  private String pdfSecurityUserPassword;
  /** The password that gives all rights on the PDF, or <code>null</code>. */
  private String pdfSecurityOwnerPassword;
  /** <code>true</code> to encrypt the strings of the PDF structure elements. */
  private boolean pdfSecurityEncryptStructureElement = true;
  /** The keystore with the certificate that signs the PDF, or <code>null</code> not to sign. */
  private File keystoreFile;
  /** The name of the signer, or <code>null</code>. */
  private String signName;
  /** The location of the signing, or <code>null</code>. */
  private String signLocation;
  /** The reason of the signing, or <code>null</code>. */
  private String signReason;
  /** The password of the keystore, or <code>null</code>. */
  private String signPassword;
  /** <code>true</code> to apply the document CSS to the embedded SVG images. */
  private boolean cssForEmbeddedSvgAllowed;
  /** <code>true</code> to draw the area numbers of image maps. */
  private boolean showImageMapsAreaNo;
  /** <code>true</code> to draw the area shapes of image maps. */
  private boolean showImageMapsAreaShapes;
  /** <code>true</code> to expand parametrized XPaths in SVG templates. */
  private boolean expandXpathInSvgTemplates;
  /** <code>true</code> to split page sequences only on page groups and page counter resets. */
  private boolean noW3CPageSplitPolicy;
  /** <code>true</code> to show the changes and comments as PDF sticky notes. */
  private boolean showingChangesAndCommentsAsPDFStickyNotes;
  /** <code>true</code> to show the changed text in the sticky notes. */
  private boolean showingChangedTextInStickyNotesContent;
  /** <code>true</code> to mirror the layout of right-to-left documents. */
  private boolean mirroringRTL;

  /**
   * Null until -in is given; convert refuses to run without it.
   */
  public URL getIn() {
    return in;
  }

  /**
   * From the command line the value has already passed through toUrl, so a relative path arrives
   * as an absolute file URL.
   */
  public void setIn(URL in) {
    this.in = in;
  }

  /**
   * Null until set; convert fills in the working folder when -installDir is missing.
   */
  public File getInstallDir() {
    return installDir;
  }

  public void setInstallDir(File installDir) {
    this.installDir = installDir;
  }

  public File getFontsDir() {
    return fontsDir;
  }

  /**
   * From the command line the path is kept as given; a relative one resolves against the working
   * folder when it is used.
   */
  public void setFontsDir(File fontsDir) {
    this.fontsDir = fontsDir;
  }

  public File getHyphDir() {
    return hyphDir;
  }

  public void setHyphDir(File hyphDir) {
    this.hyphDir = hyphDir;
  }

  /**
   * 96 unless -imageResolutionDPI is given; the value must parse as an integer.
   */
  public int getImageResolutionDPI() {
    return imageResolutionDPI;
  }

  public void setImageResolutionDPI(int imageResolutionDPI) {
    this.imageResolutionDPI = imageResolutionDPI;
  }

  public String getPDFVersion() {
    return pdfVersion;
  }

  /**
   * Reached as -pdfVersion because setters are matched ignoring case; the text is stored without
   * checks.
   */
  public void setPDFVersion(String pdfVersion) {
    this.pdfVersion = pdfVersion;
  }

  public boolean isPdfUA() {
    return pdfUA;
  }

  /**
   * -pdfUA false and any text but "true" leave it off.
   */
  public void setPdfUA(boolean pdfUA) {
    this.pdfUA = pdfUA;
  }

  public String getPdfA() {
    return pdfA;
  }

  /**
   * The text is stored as given; this class does not check that the mode exists.
   */
  public void setPdfA(String pdfA) {
    this.pdfA = pdfA;
  }

  public File getSecurityWorkspace() {
    return securityWorkspace;
  }

  public void setSecurityWorkspace(File securityWorkspace) {
    this.securityWorkspace = securityWorkspace;
  }

  public boolean isPdfSecurityEnabled() {
    return pdfSecurityEnabled;
  }

  /**
   * Off by default. The pdfSecurityNo* flags and passwords below are kept whether this is on or
   * off.
   */
  public void setPdfSecurityEnabled(boolean pdfSecurityEnabled) {
    this.pdfSecurityEnabled = pdfSecurityEnabled;
  }

  public boolean isPdfSecurityNoaccesscontent() {
    return pdfSecurityNoaccesscontent;
  }

  public void setPdfSecurityNoaccesscontent(boolean pdfSecurityNoaccesscontent) {
    this.pdfSecurityNoaccesscontent = pdfSecurityNoaccesscontent;
  }

  public boolean isPdfSecurityNoannotations() {
    return pdfSecurityNoannotations;
  }

  public void setPdfSecurityNoannotations(boolean pdfSecurityNoannotations) {
    this.pdfSecurityNoannotations = pdfSecurityNoannotations;
  }

  public boolean isPdfSecurityNoassembledoc() {
    return pdfSecurityNoassembledoc;
  }

  public void setPdfSecurityNoassembledoc(boolean pdfSecurityNoassembledoc) {
    this.pdfSecurityNoassembledoc = pdfSecurityNoassembledoc;
  }

  public boolean isPdfSecurityNocopy() {
    return pdfSecurityNocopy;
  }

  public void setPdfSecurityNocopy(boolean pdfSecurityNocopy) {
    this.pdfSecurityNocopy = pdfSecurityNocopy;
  }

  public boolean isPdfSecurityNoedit() {
    return pdfSecurityNoedit;
  }

  public void setPdfSecurityNoedit(boolean pdfSecurityNoedit) {
    this.pdfSecurityNoedit = pdfSecurityNoedit;
  }

  public boolean isPdfSecurityNofillinforms() {
    return pdfSecurityNofillinforms;
  }

  public void setPdfSecurityNofillinforms(boolean pdfSecurityNofillinforms) {
    this.pdfSecurityNofillinforms = pdfSecurityNofillinforms;
  }

  public boolean isPdfSecurityNoprint() {
    return pdfSecurityNoprint;
  }

  public void setPdfSecurityNoprint(boolean pdfSecurityNoprint) {
    this.pdfSecurityNoprint = pdfSecurityNoprint;
  }

  public boolean isPdfSecurityNoprinthq() {
    return pdfSecurityNoprinthq;
  }

  public void setPdfSecurityNoprinthq(boolean pdfSecurityNoprinthq) {
    this.pdfSecurityNoprinthq = pdfSecurityNoprinthq;
  }

  public String getPdfSecurityUserPassword() {
    return pdfSecurityUserPassword;
  }

  /**
   * Kept as plain text, as typed on the command line.
   */
  public void setPdfSecurityUserPassword(String pdfSecurityUserPassword) {
    this.pdfSecurityUserPassword = pdfSecurityUserPassword;
  }

  public String getPdfSecurityOwnerPassword() {
    return pdfSecurityOwnerPassword;
  }

  public void setPdfSecurityOwnerPassword(String pdfSecurityOwnerPassword) {
    this.pdfSecurityOwnerPassword = pdfSecurityOwnerPassword;
  }

  public boolean isPdfSecurityEncryptStructureElement() {
    return pdfSecurityEncryptStructureElement;
  }

  /**
   * The only flag that defaults to true, so it is turned off only by
   * "-pdfSecurityEncryptStructureElement false".
   */
  public void setPdfSecurityEncryptStructureElement(boolean pdfSecurityEncryptStructureElement) {
    this.pdfSecurityEncryptStructureElement = pdfSecurityEncryptStructureElement;
  }

  public File getKeystoreFile() {
    return keystoreFile;
  }

  /**
   * Signing depends on this file; the sign* texts alone do not make it sign.
   */
  public void setKeystoreFile(File keystoreFile) {
    this.keystoreFile = keystoreFile;
  }

  public String getSignName() {
    return signName;
  }

  public void setSignName(String signName) {
    this.signName = signName;
  }

  public String getSignLocation() {
    return signLocation;
  }

  public void setSignLocation(String signLocation) {
    this.signLocation = signLocation;
  }

  public String getSignReason() {
    return signReason;
  }

  public void setSignReason(String signReason) {
    this.signReason = signReason;
  }

  public String getSignPassword() {
    return signPassword;
  }

  public void setSignPassword(String signPassword) {
    this.signPassword = signPassword;
  }

  public boolean isCssForEmbeddedSvgAllowed() {
    return cssForEmbeddedSvgAllowed;
  }

  public void setCssForEmbeddedSvgAllowed(boolean cssForEmbeddedSvgAllowed) {
    this.cssForEmbeddedSvgAllowed = cssForEmbeddedSvgAllowed;
  }

  public boolean isShowImageMapsAreaNo() {
    return showImageMapsAreaNo;
  }

  public void setShowImageMapsAreaNo(boolean showImageMapsAreaNo) {
    this.showImageMapsAreaNo = showImageMapsAreaNo;
  }

  public boolean isShowImageMapsAreaShapes() {
    return showImageMapsAreaShapes;
  }

  public void setShowImageMapsAreaShapes(boolean showImageMapsAreaShapes) {
    this.showImageMapsAreaShapes = showImageMapsAreaShapes;
  }

  /**
   * The getter starts with "should", but the setter is still named set..., so
   * -expandXpathInSvgTemplates works.
   */
  public boolean shouldExpandXpathInSvgTemplates() {
    return expandXpathInSvgTemplates;
  }

  public void setExpandXpathInSvgTemplates(boolean expandXpathInSvgTemplates) {
    this.expandXpathInSvgTemplates = expandXpathInSvgTemplates;
  }

  public boolean isNoW3CPageSplitPolicy() {
    return noW3CPageSplitPolicy;
  }

  /**
   * Read by paginate to choose between the page sequence filter and the page filter.
   */
  public void setNoW3CPageSplitPolicy(boolean noW3CPageSplitPolicy) {
    this.noW3CPageSplitPolicy = noW3CPageSplitPolicy;
  }

  public boolean isShowingChangesAndCommentsAsPDFStickyNotes() {
    return showingChangesAndCommentsAsPDFStickyNotes;
  }

  public void setShowingChangesAndCommentsAsPDFStickyNotes(boolean showingChangesAndCommentsAsPDFStickyNotes) {
    this.showingChangesAndCommentsAsPDFStickyNotes = showingChangesAndCommentsAsPDFStickyNotes;
  }

  public boolean isShowingChangedTextInStickyNotesContent() {
    return showingChangedTextInStickyNotesContent;
  }

  /**
   * Consulted only with the changes shown as sticky notes.
   */
  public void setShowingChangedTextInStickyNotesContent(boolean showingChangedTextInStickyNotesContent) {
    this.showingChangedTextInStickyNotesContent = showingChangedTextInStickyNotesContent;
  }

  public boolean isMirroringRTL() {
    return mirroringRTL;
  }

  public void setMirroringRTL(boolean mirroringRTL) {
    this.mirroringRTL = mirroringRTL;
  }
}
