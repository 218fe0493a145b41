/*
 * Checks the two stages that read input before styling. HtmlInputFilter turns reader-based HTML
 * into XHTML, or passes XML through, and in both cases gathers the linked CSS as absolute URLs.
 * ExpandEntitiesStage resolves DTD entities and default attributes. Each case wraps a string in a
 * StreamSource with a file system ID, so relative references resolve against it. The filter is
 * asked for isHtml and getCssPaths only after transform has run.
 */
package com.valtevik.chemistry.fop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import ro.dalvetec.basic.io.IOUtil;

class InputStagesTest {
  private final OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();

  /**
   * A reader is the form HtmlInputFilter accepts. The system ID is the base against which relative
   * hrefs are resolved.
   */
  private static StreamSource source(String content, String systemId) {
    return new StreamSource(new StringReader(content), systemId);
  }

  /**
   * The reader inside the source is consumed, so a source can be parsed only once. The system ID
   * is not passed to the parser.
   */
  private static Document parse(StreamSource source) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new InputSource(source.getReader()));
  }

  @Test
  void htmlIsCleanedToXhtmlWithItsLinkedCss() throws Exception {
    HtmlInputFilter filter = new HtmlInputFilter(options);
    // Upper-case tags, unquoted attributes, void BR and IMG elements and &nbsp; all have to be
    // normalized before the output can be parsed as XML.
    StreamSource out = filter.transform(source("<HTML><HEAD><LINK REL=stylesheet HREF='css/site.css'><TITLE>T</TITLE></HEAD>"
        + "<BODY><P CLASS=note onClick=x>One<BR>Two&nbsp;<IMG SRC=a.png></BODY></HTML>", "file:/docs/page.html"));
    assertTrue(filter.isHtml());
    // Resolving css/site.css against file:/docs/page.html gives file:/docs/css/site.css.
    assertArrayEquals(new String[] {"file:/docs/css/site.css"}, filter.getCssPaths());
    assertEquals("file:/docs/page.html", out.getSystemId());
    // Still XML after the next stage.
    Element p = (Element) parse(new ExpandEntitiesStage(options).transform(out)).getElementsByTagName("p").item(0);
    // Attribute names come out lower-cased, so CLASS and onClick are read as class and onclick.
    assertEquals("note", p.getAttribute("class"));
    assertEquals("x", p.getAttribute("onclick"));
    // The br and img elements add no text, and &nbsp; becomes U+00A0, so the text is "One", then
    // "Two", then a no-break space.
    assertEquals("OneTwo\u00a0", p.getTextContent());
    assertEquals(1, p.getElementsByTagName("br").getLength());
  }

  @Test
  void xmlPassesWithItsStylesheetPi() throws Exception {
    HtmlInputFilter filter = new HtmlInputFilter(options);
    // An html element below a non-html root must not make the input count as HTML.
    String xml = "<?xml-stylesheet type='text/css' href='doc.css'?><doc><html/></doc>";
    StreamSource out = filter.transform(source(xml, "file:/docs/doc.xml"));
    assertFalse(filter.isHtml());
    assertArrayEquals(new String[] {"file:/docs/doc.css"}, filter.getCssPaths());
    // XML is expected back character for character, processing instruction included.
    assertEquals(xml, IOUtil.read(out.getReader()).toString());
  }

  @Test
  void byteStreamSourceIsRejected() {
    StreamSource bytes = new StreamSource(new ByteArrayInputStream("<doc/>".getBytes()), "file:/docs/doc.xml");
    TransformException e = assertThrows(TransformException.class, () -> new HtmlInputFilter(options).transform(bytes));
    // Byte-stream sources fail with this exact message rather than being decoded.
    assertEquals("The input source should contain a reader.", e.getMessage());
  }

  @Test
  void entitiesAndDefaultAttributesAreExpanded() throws Exception {
    // The internal subset declares both an entity and a defaulted attribute, and both must appear
    // in the output.
    String xml = "<!DOCTYPE doc [<!ENTITY co 'Chemistry'><!ATTLIST p kind CDATA 'note'>]><doc><p>&co;</p></doc>";
    StreamSource out = new ExpandEntitiesStage(options).transform(source(xml, "file:/docs/doc.xml"));
    assertEquals("file:/docs/doc.xml", out.getSystemId());
    Element p = (Element) parse(out).getElementsByTagName("p").item(0);
    assertEquals("note", p.getAttribute("kind"));
    assertEquals("Chemistry", p.getTextContent());
  }
}
