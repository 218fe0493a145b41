package com.valtevik.chemistry.fop;

import java.io.File;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

/**
 * Shared pieces of the tests: options, FO documents and the FOP stage.
 */
final class Pdfs {

  private Pdfs() {
  }

  /**
   * The input URL points into dir and the workspace is dir, so the temp and cache folders are
   * created inside the temporary folder.
   */
  static OxygenPDFChemistryOptions options(File dir) throws Exception {
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
    options.setIn(new File(dir, "in.xml").toURI().toURL());
    options.setSecurityWorkspace(dir);
    return options;
  }

  /** A one-page FO whose body is the given blocks, with the fox and chfox namespaces bound. */
  static String fo(String body) {
    // The page is 200 by 300pt and the body margin is 10pt, which leaves a body area of 180 by
    // 280pt.
    return "<?xml version='1.0'?>\n"
        + "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format' xmlns:fox='http://xmlgraphics.apache.org/fop/extensions'"
        + " xmlns:chfox='http://www.valtevik.com/chemistry/extensions/fop'>\n"
        + "<fo:layout-master-set><fo:simple-page-master master-name='p' page-width='200pt' page-height='300pt'>"
        + "<fo:region-body margin='10pt'/></fo:simple-page-master></fo:layout-master-set>\n"
        + "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>\n"
        + body + "\n</fo:flow></fo:page-sequence></fo:root>\n";
  }

  /** Runs the FO through the FOP stage with the given install folder. */
  static StreamSource pdf(String fo, File install, OxygenPDFChemistryOptions options, NamedItems css)
      throws TransformException {
    StreamSource source = new StreamSource(new StringReader(fo), "file:/doc.fo");
    // The first supplier gives null and the second gives the install folder. css may be null.
    return new FopTransformer(() -> null, () -> install, options, false, false, css).transform(source);
  }
}
