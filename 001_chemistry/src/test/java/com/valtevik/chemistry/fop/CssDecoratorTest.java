/*
 * Decorates the sample XML resource with two CSS resources through CssDecorator and checks the
 * serialized result with XPath. The decoration runs once before all tests, and the decorator, the
 * shared AttrValueCache, the decorated text and its parsed DOM are kept in static fields that each
 * test reads, so the tests rely on that setup and must leave those objects unchanged. Later tests
 * reuse the decorator to build the page-rule fragment and push the decorated text through the SAX
 * filter chain and PageSlicer; others build their own decorators for table spans and font faces.
 */
package com.valtevik.chemistry.fop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.Node;
import org.w3c.flute.parser.LexicalUnitImpl;
import org.xml.sax.XMLReader;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.fop.filter.ColumnSpanFilter;
import com.valtevik.chemistry.fop.filter.PageFilter;
import com.valtevik.chemistry.fop.filter.PageSequenceBuffer;
import com.valtevik.chemistry.fop.filter.RotationContainerFilter;
import com.valtevik.chemistry.fop.filter.RotationWrapFilter;

import ro.dalvetec.ecss.component.CSSInputSource;
import ro.dalvetec.ecss.css.Styles;

/**
 * Decorates the check document of the notes with its CSS, as the program joins CssDecorator.
 */
class CssDecoratorTest {
  /**
   * Read again by the page-rule fragment test and by the check on stylesheet names.
   */
  private static CssDecorator decorator;
  /**
   * The same cache is passed to every decorator in this class and to PagesFragmentBuilder.
   */
  private static AttrValueCache cache;
  /**
   * Kept as text because the page-sequence test parses it again through the filter chain.
   */
  private static String decorated;
  private static Node doc;

  @BeforeAll
  static void decorate() throws Exception {
    cache = new AttrValueCache();
    decorator = new CssDecorator(new CSSInputSource[] {css("sample.css"), css("more.css")}, cache, false,
        new OxygenPDFChemistryOptions());
    // The stage output is drained into a string, then parsed from that string, since its reader
    // can be consumed only once.
    decorated = text(decorator.transform(source("css/sample.xml")));
    doc = parse(new StreamSource(new StringReader(decorated)));
  }

  static CSSInputSource css(String name) {
    // Each sheet is located on the class path under /css and given by its URL string.
    return new CSSInputSource(new InputSource(CssDecoratorTest.class.getResource("/css/" + name).toString()), (byte) 2);
  }

  static StreamSource source(String resource) throws Exception {
    URL url = CssDecoratorTest.class.getResource("/" + resource);
    // Decoded as UTF-8, with the resource URL kept as system id so references in the document have
    // a base location.
    StreamSource source = new StreamSource(new java.io.InputStreamReader(url.openStream(), "UTF-8"));
    source.setSystemId(url.toString());
    return source;
  }

  static String text(StreamSource source) throws Exception {
    StringWriter text = new StringWriter();
    // Works only for sources built on a Reader, and consumes that reader.
    source.getReader().transferTo(text);
    return text.toString();
  }

  static Node parse(StreamSource source) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness the css-prefixed attributes in the XPath queries would not
    // match.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(text(source))));
  }

  /** XPath with the css prefix bound. */
  static String at(Node node, String path) throws Exception {
    XPath xpath = XPathFactory.newInstance().newXPath();
    // Every prefix maps to the CSS namespace, so only css: is meant to be used; unprefixed names
    // still match elements in no namespace.
    xpath.setNamespaceContext(new NamespaceContext() {
      @Override
      public String getNamespaceURI(String prefix) {
        return "http://www.w3.org/1998/CSS";
      }

      @Override
      public String getPrefix(String namespaceURI) {
        return null;
      }

      @Override
      public Iterator<String> getPrefixes(String namespaceURI) {
        return null;
      }
    });
    // Returns the string value, empty when nothing matches, so "" in an assertion means the
    // attribute or element is absent.
    return xpath.evaluate(path, node);
  }

  @Test
  void decoratesElementsWithComputedPropertiesAndDisplays() throws Exception {
    assertEquals("block", at(doc, "/book/@css:display"));
    assertEquals("front", at(doc, "/book/chapter[1]/@css:page"));
    assertEquals("", at(doc, "/book/@css:page"));
    assertEquals("1.4em", at(doc, "/book/title/@css:font-size"));
    assertEquals("inline", at(doc, "//ref/@css:display"));
    assertEquals("rgb(0,0,255)", at(doc, "//ref/@css:color"));
    assertEquals("#c2", at(doc, "//ref/@css:link"));
    assertEquals("1px", at(doc, "//cell[1]/@css:border-top-width"));
    // Inherited values are written only where they change.
    assertEquals("", at(doc, "//p/@css:font-size"));
  }

  @Test
  void generatesBeforeAfterAndMarkerContent() throws Exception {
    assertEquals("II", at(doc, "/book/chapter[2]/title/css:before/css:counter[@name='ch']/@value"));
    assertEquals(". ", at(doc, "/book/chapter[2]/title/css:before/css:text"));
    assertEquals("c2", at(doc, "//ref/css:after/css:target-counter/@url-fragment"));
    assertEquals(" (p. ", at(doc, "//ref/css:after/css:text[1]"));
    assertEquals("2", at(doc, "//item[2]/css:marker/css:counter[@name='list-item']/@value"));
  }

  @Test
  void writesRunningStringsBookmarksAndMetadata() throws Exception {
    assertEquals("text", at(doc, "/book/chapter[1]/title/css:string-set[@name='chap']/css:content/@source"));
    assertEquals("1", at(doc, "/book/chapter[1]/title/css:bookmark-label/css:counter/@value"));
    assertEquals("Guide", at(doc, "/book/css:oxy-pdf-meta-title/css:text"));
  }

  @Test
  void numbersTableCellsWithSpans() throws Exception {
    // In the sample document the second cell is numbered as column 2.
    assertEquals("2", at(doc, "//cell[2]/@css:table-column"));
    // Row one has a cell spanning two rows, a cell spanning two columns and a plain cell; row two
    // has a single cell.
    String xml = "<book><table><row><cell rowspan='2'>a</cell><cell colspan='2'>b</cell><cell>c</cell></row>"
        + "<row><cell>d</cell></row></table></book>";
    CssDecorator spans = new CssDecorator(new CSSInputSource[] {css("sample.css")}, cache, false, new OxygenPDFChemistryOptions());
    Node table = parse(spans.transform(new StreamSource(new StringReader(xml), "file:/t.xml")));
    // Column of c: a takes 1, b takes 2 and 3, so c lands in 4.
    assertEquals("4", at(table, "//row[1]/cell[3]/@css:table-column"));
    // Column 1 of row two is still held by the row span of a, so d goes to row 2, column 2.
    assertEquals("2 2", at(table, "concat(//row[2]/cell/@css:table-row, ' ', //row[2]/cell/@css:table-column)"));
  }

  @Test
  void buildsThePageRuleFragment() throws Exception {
    // The first parameter holds the css:pages element, the second the flag for generating pages.
    List<XslStage.XslParameter> params = new PagesFragmentBuilder(decorator, decorator.getStyleSheetFacade(), cache).buildPagesFragment();
    Node pages = (Node) params.get(0).getValue();
    assertEquals(Boolean.TRUE, params.get(1).getValue());
    // Sorted by specificity: the unnamed pages (the default one first), :right, wide:left, front:first.
    assertEquals("5 right |wide:left |front:first ", at(pages, "concat(count(css:page), ' ', css:page[3]/@pseudo, '|', "
        + "css:page[4]/@name, ':', css:page[4]/@pseudo, '|', css:page[5]/@name, ':', css:page[5]/@pseudo)"));
    assertEquals("8.27in 11.69in", at(pages, "concat(css:page[2]/css:property[@name='width']/@value, ' ', "
        + "css:page[2]/css:property[@name='height']/@value)"));
    assertEquals("first", at(pages, "css:page[2]/css:top-center/css:property[@name='content']/css:string[@name='chap']/@position"));
    assertEquals("page pages", at(pages, "concat(css:page[2]/css:bottom-right//css:counter[1]/@name, ' ', "
        + "css:page[2]/css:bottom-right//css:counter[2]/@name)"));
    assertEquals("2cm", at(pages, "css:page[2]/css:property[@name='margin-left']/@value"));
    assertEquals("landscape", at(pages, "css:page[4]/css:property[@name='orientation']/@value"));
    // A landscape named page gets reference-orientation 270 in its margin boxes.
    assertEquals("270", at(pages, "css:page[4]/css:top-left//@reference-orientation"));
    assertEquals("4cm", at(pages, "css:page[5]/css:property[@name='margin-top']/@value"));
  }

  @Test
  void splitsTheDecoratedDocumentIntoPageSequences() throws Exception {
    // Events pass PageFilter first, nearest the parser, and PageSequenceBuffer last.
    XMLReader pages = new PageSequenceBuffer(new RotationWrapFilter(new RotationContainerFilter(new ColumnSpanFilter(
        new PageFilter(ReaderFactory.createXmlReader(new OxygenPDFChemistryOptions()))))));
    StringWriter sequences = new StringWriter();
    // The identity transform serializes the filtered events so PageSlicer can take them as a
    // stream.
    TransformerFactory.newInstance().newTransformer().transform(
        new SAXSource(pages, new org.xml.sax.InputSource(new StringReader(decorated))), new StreamResult(sequences));
    Node sliced = parse(new PageSlicer().transform(new StreamSource(new StringReader(sequences.toString()), "file:/s.xml")));
    // Content before the first front chapter stays in the default sequence; the sequences holding
    // c1 and c2 are both front pages.
    assertEquals("css2fo-default front", at(sliced, "concat(/css:root/css:page-sequence[1]/@page, ' ', /css:root/css:page-sequence[2]/@page)"));
    assertEquals("front front", at(sliced, "concat(/css:root/css:page-sequence[.//@id='c1']/@page, ' ', "
        + "/css:root/css:page-sequence[.//@id='c2']/@page)"));
  }

  @Test
  void handsFontFacesToFopConfigBuilder(@TempDir File dir) throws Exception {
    // An empty font file is enough here, as only the text of the generated configuration is
    // checked.
    Files.write(new File(dir, "body.ttf").toPath(), new byte[0]);
    CssDecorator fonts = new CssDecorator(new CSSInputSource[] {new CSSInputSource(new InputSource(new File(dir, "f.css").toURI().toString()), (byte) 2)},
        cache, false, new OxygenPDFChemistryOptions());
    // The sheet is written after the decorator is built but before transform, so its content must
    // be read during transform.
    Files.writeString(new File(dir, "f.css").toPath(), "@font-face { font-family: 'Body Font'; src: url(body.ttf); font-weight: bold }");
    fonts.transform(new StreamSource(new StringReader("<doc/>"), "file:/d.xml"));
    // The temp folder is the builder's base and the decorator its source of font faces; the bold
    // @font-face must appear as a triplet with normal style and an embed URL of the font file.
    String config = new String(new FopConfigBuilder(() -> dir, fonts, new OxygenPDFChemistryOptions())
        .getConfigurationStream().readAllBytes(), "UTF-8");
    assertTrue(config.contains("<font-triplet name='Body Font' style='normal' weight='bold'/>"), config);
    assertTrue(config.contains("embed-url='" + new File(dir, "body.ttf").toURI().toURL()), config);
    // getNames gives the shared decorator's stylesheet URIs in the order they were passed.
    assertEquals(Arrays.asList(css("sample.css").getCssInputSource().getURI(), css("more.css").getCssInputSource().getURI()),
        Arrays.asList(decorator.getNames()));
  }

  @Test
  void clonedLexicalStylesKeepTheirOwnUnits() {
    CssDecorator.LexicalStyles styles = new CssDecorator.LexicalStyles();
    LexicalUnitImpl block = LexicalUnitImpl.createIdent(0, 0, null, "block");
    styles.setProperty(Styles.KEY_DISPLAY, "block", block);
    // Setting display on the clone must leave the original's lexical unit as the very same object.
    styles.clone().setProperty(Styles.KEY_DISPLAY, "inline", LexicalUnitImpl.createIdent(0, 0, null, "inline"));
    assertSame(block, styles.getLexicalUnit(Styles.KEY_DISPLAY));
  }
}
