/*
 * Builds FOP configurations with FopConfigBuilder and checks them either on a FopFactory made from
 * the configuration stream or on PDFs rendered through the Pdfs helper and read back with PDFBox.
 * Each test gets its own temporary folder, used as the base directory for the builder and the
 * helper. The cases cover resolutions and the hyphenation base, compiled hyphenation patterns, a
 * fonts folder with PDF/A, version and PDF/UA output, encryption, escaping of special characters
 * in the configuration, and signing with a generated keystore.
 */
package com.valtevik.chemistry.fop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.apache.fop.apps.FopFactory;
import org.apache.fop.hyphenation.HyphenationTree;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import ro.dalvetec.ecss.css.FontFaceDefinitionSrcParser.FontLocation;
import ro.dalvetec.ecss.css.FontFaceDefinitionSrcParser.FontLocationType;
import ro.dalvetec.exml.view.FontLoadInfo;

class FopConfigTest {
  @TempDir
  File dir;

  @Test
  void resolutionAndHyphenationBase() throws Exception {
    OxygenPDFChemistryOptions options = Pdfs.options(dir);
    options.setImageResolutionDPI(150);
    File hyph = new File(dir, "hyph");
    hyph.mkdirs();
    options.setHyphDir(hyph);
    FopConfigBuilder builder = new FopConfigBuilder(() -> dir, null, options);
    FopFactory factory = FopFactory.newInstance(dir.toURI(), builder.getConfigurationStream());
    // The target resolution follows the option; the source resolution stays at 96.
    assertEquals(150, factory.getTargetResolution());
    assertEquals(96, factory.getSourceResolution());
    // The hyphenation resolver's base URI is the folder set in the options.
    assertEquals(hyph.toURI(), factory.getHyphenationResourceResolver().getBaseURI());
  }

  @Test
  void customHyphenationPatterns() throws Exception {
    File patterns = new File(dir, "en.xml");
    // The pattern a1b allows a break between a and b, with at least two characters kept on each
    // side.
    Files.writeString(patterns.toPath(), "<hyphenation-info><hyphen-min before='2' after='2'/>"
        + "<classes>aA bB</classes><patterns>a1b</patterns></hyphenation-info>");
    HyphenationTree tree = new HyphenationTree();
    tree.loadPatterns(patterns.getPath());
    File hyph = new File(dir, "config/hyph");
    hyph.mkdirs();
    // The compiled tree is serialized as en.hyp under config/hyph in the temp folder; this test
    // sets no hyphenation folder and relies on Pdfs.options finding it there.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(hyph, "en.hyp")))) {
      out.writeObject(tree);
    }
    // The 60pt-wide container forces the word to be split.
    String fo = Pdfs.fo("<fo:block-container width='60pt'><fo:block hyphenate='true' language='en'>aaaaaaabbbbbbb</fo:block></fo:block-container>");
    // The context class loader is restored in finally, so later tests see the loader they started
    // with whatever rendering sets.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    try (PDDocument pdf = PDDocument.load(Pdfs.pdf(fo, dir, Pdfs.options(dir), null).getInputStream())) {
      // Broken between the a and b that the pattern allows (the tagged hyphen is an artifact).
      String text = new PDFTextStripper().getText(pdf).trim();
      // \R matches any line break; the hyphen is optional.
      assertTrue(text.matches("aaaaaaa-?\\Rbbbbbbb"), text);
    } finally {
      Thread.currentThread().setContextClassLoader(loader);
    }
  }

  @Test
  void fontsFolderPdfAAndVersion() throws Exception {
    // Reads DejaVu Sans from the usual Linux system location, so the test needs that font
    // installed.
    Path font = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    File fonts = new File(dir, "fonts");
    fonts.mkdirs();
    Files.copy(font, fonts.toPath().resolve("DejaVuSans.ttf"));
    OxygenPDFChemistryOptions options = Pdfs.options(dir);
    options.setFontsDir(fonts);
    options.setPdfA("PDF/A-1b");
    // An XMP packet with a title is added inside fo:declarations, just after the layout master
    // set.
    String fo = Pdfs.fo("<fo:block font-family='DejaVu Sans'>Fonts</fo:block>").replace("</fo:layout-master-set>",
        "</fo:layout-master-set><fo:declarations><x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
        + "<rdf:Description rdf:about='' xmlns:dc='http://purl.org/dc/elements/1.1/'><dc:title>T</dc:title></rdf:Description>"
        + "</rdf:RDF></x:xmpmeta></fo:declarations>");
    try (PDDocument pdf = PDDocument.load(Pdfs.pdf(fo, dir, options, null).getInputStream())) {
      // Takes the first font used on the first page; it must be DejaVu Sans and embedded.
      PDFont f = pdf.getPage(0).getResources().getFont(pdf.getPage(0).getResources().getFontNames().iterator().next());
      assertTrue(f.getName().contains("DejaVuSans"), f.getName());
      assertTrue(f.isEmbedded());
      String xmp = new String(pdf.getDocumentCatalog().getMetadata().toByteArray(), "UTF-8");
      // Either form of the pdfaid:part entry is accepted.
      assertTrue(xmp.contains("pdfaid:part") || xmp.contains("<pdfaid:part>1"), xmp);
    }
    // The same options object is reused: PDF/A is cleared and version 1.6 with PDF/UA is asked for
    // a second document.
    options.setPdfA(null);
    options.setPDFVersion("1.6");
    options.setPdfUA(true);
    try (PDDocument pdf = PDDocument.load(Pdfs.pdf(fo, dir, options, null).getInputStream())) {
      assertEquals(1.6f, pdf.getVersion());
      String xmp = new String(pdf.getDocumentCatalog().getMetadata().toByteArray(), "UTF-8");
      assertTrue(xmp.contains("pdfuaid"), xmp);
    }
  }

  @Test
  void encryptionWithPermissions() throws Exception {
    OxygenPDFChemistryOptions options = Pdfs.options(dir);
    options.setPdfSecurityEnabled(true);
    options.setPdfSecurityNoprint(true);
    options.setPdfSecurityUserPassword("u");
    String fo = Pdfs.fo("<fo:block>Secret</fo:block>");
    // Opened with the user password; printing is denied while content extraction stays allowed.
    try (PDDocument pdf = PDDocument.load(Pdfs.pdf(fo, dir, options, null).getInputStream(), "u")) {
      assertTrue(pdf.isEncrypted());
      assertFalse(pdf.getCurrentAccessPermission().canPrint());
      assertTrue(pdf.getCurrentAccessPermission().canExtractContent());
    }
  }

  @Test
  void passwordAndFontFamilyAreEscaped() throws Exception {
    File fonts = new File(dir, "fonts");
    fonts.mkdirs();
    Files.copy(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), fonts.toPath().resolve("DejaVuSans.ttf"));
    // The family name holds a quote and an ampersand, and the password below holds characters that
    // XML must escape; both go into the generated configuration.
    List<FontLoadInfo> faces = List.of(new FontLoadInfo("Tom's & Co", null, null, false,
        List.of(new FontLocation(FontLocationType.REMOTE, "DejaVuSans.ttf", fonts.toURI().toURL()))));
    OxygenPDFChemistryOptions options = Pdfs.options(dir);
    options.setPdfSecurityEnabled(true);
    options.setPdfSecurityUserPassword("a&b<c");
    FopFactory factory = FopFactory.newInstance(dir.toURI(), new FopConfigBuilder(() -> dir, () -> faces, options).getConfigurationStream());
    // The family being listed by the factory shows the configuration parsed with the name intact.
    assertTrue(new FontFamilies().getFontFamilies(factory).contains("Tom's & Co"));
    try (PDDocument pdf = PDDocument.load(Pdfs.pdf(Pdfs.fo("<fo:block>Secret</fo:block>"), dir, options, null).getInputStream(), "a&b<c")) {
      assertTrue(pdf.isEncrypted());
    }
  }

  @Test
  void signingWithKeystore() throws Exception {
    File keystore = new File(dir, "keys.p12");
    // keytool from the running JDK creates a PKCS12 key pair; it must exit with 0 before the
    // keystore is used.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "chem",
        "-keyalg", "RSA", "-dname", "CN=Chemistry", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    OxygenPDFChemistryOptions options = Pdfs.options(dir);
    options.setKeystoreFile(keystore);
    options.setSignPassword("secret");
    options.setSignReason("Approved");
    try (PDDocument pdf = PDDocument.load(Pdfs.pdf(Pdfs.fo("<fo:block>Signed</fo:block>"), dir, options, null).getInputStream())) {
      PDSignature signature = pdf.getLastSignatureDictionary();
      assertEquals("Approved", signature.getReason());
      assertEquals("Oxygen PDF Chemistry", signature.getName());
    }
  }
}
