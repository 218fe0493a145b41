/*
 * Runs the SAX filter chain that splits a CSS-styled document into css:page-sequence elements, and
 * the PageSlicer stage that tidies its result. filter() stacks either PageFilter or
 * PageSequenceFilter on the XML reader, then ColumnSpanFilter, the two rotation filters and
 * PageSequenceBuffer. It serializes the result through an identity Transformer. The tests match
 * that serialized text, so the attribute order and quote style in the expectations follow the
 * serializer. An element that a split reopens carries css:synthetic, and the slicer is expected to
 * drop that mark.
 */
package com.valtevik.chemistry.fop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.fop.filter.ColumnSpanFilter;
import com.valtevik.chemistry.fop.filter.PageFilter;
import com.valtevik.chemistry.fop.filter.PageSequenceBuffer;
import com.valtevik.chemistry.fop.filter.PageSequenceFilter;
import com.valtevik.chemistry.fop.filter.RotationContainerFilter;
import com.valtevik.chemistry.fop.filter.RotationWrapFilter;

import ro.dalvetec.basic.io.IOUtil;

class PageSequenceFiltersTest {

  /**
   * front resets page to 3. chapter asks for the landscape page and resets page to 5. section has
   * box properties and a column-span child, and the cell asks for a 90 degree rotation.
   */
  private static final String DOC = "<doc xmlns:css='http://www.w3.org/1998/CSS' css:display='block'>"
      + "<front css:display='block' css:counter-reset='page 3'><p css:display='block'>Intro</p></front>"
      + "<chapter css:display='block' css:page='landscape' css:counter-reset='page 5'><p css:display='block'>Wide</p></chapter>"
      + "<section css:display='block' css:margin-top='1em' css:min-height='2em'>"
      + "<p css:display='block' css:column-span='all'>Span</p><p css:display='block'>Rest</p></section>"
      + "<table css:display='table'><tr css:display='table-row'>"
      + "<td css:display='table-cell' css:transform-rotation='90'>R</td></tr></table></doc>";

  /**
   * Each filter wraps the one before it, so events pass the page split first and
   * PageSequenceBuffer last. The Transformer starts parsing by calling parse on the outermost
   * filter.
   */
  private static String filter(String xml, boolean w3cPageSplit) throws Exception {
    XMLReader reader = ReaderFactory.createXmlReader(new OxygenPDFChemistryOptions());
    // true selects PageFilter; false selects PageSequenceFilter, which the page-group case relies
    // on.
    XMLReader pages = w3cPageSplit ? new PageFilter(reader) : new PageSequenceFilter(reader);
    XMLReader last = new PageSequenceBuffer(new RotationWrapFilter(new RotationContainerFilter(
        new ColumnSpanFilter(pages))));
    StringWriter out = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(
        new SAXSource(last, new InputSource(new StringReader(xml))), new StreamResult(out));
    return out.toString();
  }

  @Test
  void pageSequencesAndSlicing() throws Exception {
    String sequences = filter(DOC, true);
    // The spanning part restarts its ancestors without their box properties.
    assertTrue(sequences.contains("<section css:display=\"block\" css:synthetic=\"true\"><p css:display=\"block\">Span"), sequences);
    // A rotation of 90 is expected as reference-orientation 270, on a container placed inside the
    // cell around its content.
    assertTrue(sequences.contains("<td css:display=\"table-cell\" css:transform-rotation=\"90\">"
        + "<css:reference-orientation-container reference-orientation=\"270\">R<"), sequences);
    StreamSource sliced = new PageSlicer().transform(new StreamSource(new StringReader(sequences), "file:/doc.xml"));
    String xml = IOUtil.read(sliced.getReader()).toString();
    // After slicing, no css:synthetic mark is left.
    assertFalse(xml.contains("synthetic"), xml);
    // The empty sequence before the front matter merged into it; the one after the chapter goes on
    // with the page numbers.
    NodeList list = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(xml))).getElementsByTagNameNS("http://www.w3.org/1998/CSS", "page-sequence");
    // Each sequence adds "page initial-page-number;". A missing attribute reads as the empty
    // string, so the last entry ends in a space.
    StringBuilder found = new StringBuilder();
    for (int i = 0; i < list.getLength(); i++) {
      Element sequence = (Element) list.item(i);
      found.append(sequence.getAttribute("page")).append(' ').append(sequence.getAttribute("initial-page-number")).append(';');
    }
    // This gives three sequences: the default page starting at 3, landscape starting at 5, and the
    // default page again with no initial number.
    assertEquals("css2fo-default 3;landscape 5;css2fo-default ;", found.toString());
  }

  @Test
  void nestedStringSetsAreMergedOnce() throws Exception {
    // The second sequence holds only synthetic reopenings of doc and sec. The slicer is expected
    // to fold its body into the first sequence's doc and sec and keep each string-set once.
    String sequences = "<css:root xmlns:css='http://www.w3.org/1998/CSS'>"
        + "<css:page-sequence page='p'><doc><css:string-set>T</css:string-set><sec><css:string-set>U</css:string-set></sec></doc></css:page-sequence>"
        + "<css:page-sequence page='p'><doc css:synthetic='true'><sec css:synthetic='true'><p>Body</p></sec></doc></css:page-sequence></css:root>";
    String xml = IOUtil.read(new PageSlicer().transform(new StreamSource(new StringReader(sequences), "file:/doc.xml")).getReader()).toString();
    assertTrue(xml.contains("<css:page-sequence page=\"p\"><doc><css:string-set>T</css:string-set>"
        + "<sec><css:string-set>U</css:string-set><p>Body</p></sec></doc></css:page-sequence></css:root>"), xml);
  }

  @Test
  void pageGroupsAndRestOfSequence() throws Exception {
    String sequences = filter("<doc xmlns:css='http://www.w3.org/1998/CSS' xmlns:chfox='http://www.valtevik.com/chemistry/extensions/fop'"
        + " css:display='block'><p css:display='block'>A</p>"
        + "<sec css:display='block' css:oxy-page-group='start'>B</sec>"
        + "<sec css:display='block' css:counter-reset='page 1' chfox:rest-of-sequence='rest'>C</sec></doc>", false);
    // oxy-page-group start on the sec holding B closes the sequence that holds A and opens a new
    // one, in which doc is reopened as synthetic.
    assertTrue(sequences.contains("<css:page-sequence page=\"css2fo-default\"><doc css:display=\"block\"><p css:display=\"block\">A</p></doc>"
        + "</css:page-sequence><css:page-sequence page=\"css2fo-default\"><doc css:display=\"block\" css:synthetic=\"true\"><sec css:display=\"block\">B</sec>"), sequences);
    // counter-reset page 1 becomes initial-page-number 1. chfox:rest-of-sequence moves from the
    // element onto the sequence, while the element keeps its counter-reset.
    assertTrue(sequences.contains("<css:page-sequence page=\"css2fo-default\" initial-page-number=\"1\" chfox:rest-of-sequence=\"rest\">"
        + "<doc css:display=\"block\" css:synthetic=\"true\"><sec css:display=\"block\" css:counter-reset=\"page 1\">C</sec>"), sequences);
  }
}
