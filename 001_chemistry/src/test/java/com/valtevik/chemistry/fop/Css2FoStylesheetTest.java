/*
 * Feeds small hand-written css:root documents through the CSS to XSL-FO stylesheet stage and
 * through PagesAddRulesStage, then queries the output with XPath 2.0 through Saxon. The helper fo
 * transforms the input once and returns a function; each assertion evaluates one expression
 * against that same parsed output. The tests cover page rules becoming page masters and margin-box
 * static content, displays becoming formatting objects, CSS properties mapped to FO properties,
 * and whether the page-rule fragment is added to the root.
 */
package com.valtevik.chemistry.fop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

/**
 * The rules of the CSS to XSL-FO stylesheet and of the stage adding the page rules, run as the start
 * runs them (XSL stages on the class path).
 */
class Css2FoStylesheetTest {
  /**
   * Opening tag shared by every input; each test appends its own content and the closing css:root
   * tag.
   */
  private static final String ROOT = "<css:root xmlns:css='http://www.w3.org/1998/CSS'>";

  @Test
  void pageRulesBecomePageMastersWithMarginBoxes() throws Exception {
    // Three page rules: an unnamed one with size, orientation and two margin boxes, an unnamed
    // :first rule, and a :first rule for the page named wide. The two page sequences use
    // css2fo-default and wide, and the assertions show them becoming ps1 and ps2.
    Function<String, String> fo = fo(ROOT + "<css:pages>"
        + "<css:page><css:property name='width' value='8.27in'/><css:property name='height' value='11.69in'/>"
        + "<css:property name='orientation' value='landscape'/><css:property name='margin-top' value='2cm' important='true'/>"
        + "<css:top-center><css:property name='content'><css:string name='chap' position='last'/></css:property></css:top-center>"
        + "<css:bottom-right><css:property name='font-size' value='8pt'/><css:property name='content'>"
        + "<css:counter name='page' format='upper-roman'/><css:text> / </css:text><css:counter name='pages' format='decimal'/>"
        + "</css:property></css:bottom-right></css:page>"
        + "<css:page pseudo='first '><css:property name='margin-bottom' value='5cm'/><css:property name='margin-top' value='1cm'/></css:page>"
        + "<css:page name='wide' pseudo='first '><css:property name='margin-left' value='3cm'/></css:page>"
        + "</css:pages>"
        + "<css:page-sequence page='css2fo-default'>x</css:page-sequence>"
        + "<css:page-sequence page='wide' initial-page-number='1'>y</css:page-sequence></css:root>");

    // A4 landscape; the important margin wins over the later one.
    assertEquals("11.69in 8.27in 2cm", fo.apply("for $m in //fo:simple-page-master[@master-name = 'ps1-right']"
        + " return string-join(($m/@page-width, $m/@page-height, $m/fo:region-body/@margin-top), ' ')"));
    // An unnamed :first rule applies to the first page of the document, a named one to the first page
    // of each sequence of its page.
    assertEquals("5cm 0pt | 0pt 0pt | 0pt 3cm | 0pt 0pt", fo.apply("string-join(for $n in ('ps1-first-right', 'ps1-right',"
        + " 'ps2-first-left', 'ps2-left') return //fo:simple-page-master[@master-name = $n]/fo:region-body/concat("
        + "@margin-bottom, ' ', @margin-left), ' | ')"));
    // For even pages of ps2 that are not at a special position, the master referenced is ps2-left.
    assertEquals("ps2-left", fo.apply("//fo:page-sequence-master[@master-name = 'ps2']"
        + "//fo:conditional-page-master-reference[@odd-or-even = 'even'][not(@page-position)]/@master-reference"));
    // Page sequences: masters, page number format, the last one cited by counter(pages).
    assertEquals("ps1 I | ps2 I css2fo-last 1", fo.apply("string-join(for $s in //fo:page-sequence return"
        + " string-join(($s/@master-reference, $s/@format, $s/@id, $s/@initial-page-number), ' '), ' | ')"));
    // The top-center box cites the last value of the string chap; that becomes a marker retrieval
    // over the whole document, taking the last marker ending within the page.
    assertEquals("chap last-ending-within-page document", fo.apply("//fo:static-content[@flow-name = 'ps1-left-top']"
        + "//fo:retrieve-marker/concat(@retrieve-class-name, ' ', @retrieve-position, ' ', @retrieve-boundary)"));
    // The bottom-right box is the fourth cell of its row. The expected text marks each element
    // child by its local name between bars, so the content reads page-number, the literal slash,
    // then a citation of the last page; text-align comes from the box's position and the font size
    // from its own property.
    assertEquals("right 8pt |page-number| / |page-number-citation-last|", fo.apply("for $b in"
        + " //fo:static-content[@flow-name = 'ps2-right-bottom']//fo:table-cell[4]/fo:block return concat($b/@text-align, ' ',"
        + " $b/@font-size, ' ', string-join($b/node()/(if (self::*) then concat('|', local-name(), '|') else string(.)), ''))"));
  }

  @Test
  void displaysBecomeFormattingObjects() throws Exception {
    // One flow covering each display: a heading with a running string, a counter in ::before and a
    // bookmark level, a list item with a marker, a table cell with a column and a span, an
    // internal and an external link, a footnote, an image and an element with display none.
    Function<String, String> fo = fo(ROOT + "<css:page-sequence page='css2fo-default'><doc css:display='block'>"
        + "<h css:display='block' id='h1' css:bookmark-level='1'><css:string-set name='chap'><css:content source='text'/>"
        + "</css:string-set><css:before css:display='inline'><css:counter name='ch' value='I'/><css:text>. </css:text></css:before>Title</h>"
        + "<item css:display='list-item'><css:marker css:display='inline'><css:counter name='list-item' value='1'/>"
        + "<css:text>.</css:text></css:marker>one</item>"
        + "<t css:display='table'><r css:display='table-row'><c css:display='table-cell' css:table-column='2' colspan='2'>a</c></r></t>"
        + "<p css:display='block'>see <ref css:display='inline' css:link='#h1'>this<css:after css:display='inline' css:link='#h1'>"
        + "<css:target-counter url-fragment='h1'/></css:after></ref> or <a css:display='inline' css:link='http://example.org/x'>web</a>"
        + "<fn css:display='inline' css:float='footnote'><css:footnote-marker css:display='inline'><css:text>1. </css:text>"
        + "</css:footnote-marker><css:footnote-call css:display='inline'><css:text>1</css:text></css:footnote-call>note</fn>"
        + "<img css:display='inline' css:width='2cm'><css:content-on-element><css:uri uri='file:/x.png'/></css:content-on-element></img>"
        + "<hidden css:display='none'>gone</hidden></p></doc></css:page-sequence></css:root>");

    // The string-set becomes an fo:marker named after the string and holding the heading text.
    assertEquals("chap Title", fo.apply("//fo:block[@id = 'h1']/fo:marker[1]/concat(@marker-class-name, ' ', .)"));
    // The ::before content comes out as an inline ahead of the heading text, so the two joined
    // read counter value, dot and title.
    assertEquals("I. Title", fo.apply("string-join(//fo:block[@id = 'h1']/(fo:inline, text()), '')"));
    // The bookmark level makes the heading a bookmark whose destination is the heading's id.
    assertEquals("h1 Title", fo.apply("//fo:bookmark/concat(@internal-destination, ' ', fo:bookmark-title)"));
    assertEquals("1.|one", fo.apply("//fo:list-item/concat(fo:list-item-label, '|', fo:list-item-body)"));
    // css:table-column supplies the column number and colspan the number of columns spanned.
    assertEquals("2 2 a", fo.apply("//fo:table-body/fo:table-row/fo:table-cell/concat(@column-number, ' ',"
        + " @number-columns-spanned, ' ', .)"));
    // The link fragment becomes internal-destination h1, and the target-counter in ::after becomes
    // a page-number-citation to the same id.
    assertEquals("h1 this h1", fo.apply("(//fo:basic-link)[1]/concat(@internal-destination, ' ', text(), ' ',"
        + " .//fo:page-number-citation/@ref-id)"));
    // An external link target is written wrapped in url('...').
    assertEquals("url('http://example.org/x') web", fo.apply("(//fo:basic-link)[2]/concat(@external-destination, ' ', .)"));
    // The footnote call stays inline in the text; the footnote marker and the note text go into
    // the footnote body.
    assertEquals("1|1. note", fo.apply("//fo:footnote/concat(fo:inline, '|', fo:footnote-body)"));
    // The CSS width becomes content-width, with uniform scaling so the aspect ratio is kept.
    assertEquals("url('file:/x.png') 2cm uniform", fo.apply("//fo:external-graphic/concat(@src, ' ', @content-width, ' ', @scaling)"));
    // Display none removes the element together with its text from the output.
    assertEquals("false", fo.apply("contains(/, 'gone')"));
  }

  @Test
  void cssPropertiesBecomeFoProperties() throws Exception {
    // Mapping cases: a colour with alpha, pre-wrap white space with a forced page break and a page
    // change, a table with a border and a margin, a cell with vertical alignment and a unitless
    // zero padding, a superscript inline with a transparent background, a block with a width, and
    // a list item whose marker is a white circle character.
    Function<String, String> fo = fo(ROOT + "<css:page-sequence page='css2fo-default'><doc css:display='block' css:color='rgba(255,0,0,0.5)'>"
        + "<pre css:display='block' css:white-space='pre-wrap' css:page-break-before='always' css:margin-left='1em'"
        + " css:page='x' css:counter-reset='page 1'>a</pre>"
        + "<t css:display='table' css:border-top-style='solid' css:margin-top='3pt'><r css:display='table-row'>"
        + "<c css:display='table-cell' css:vertical-align='middle' css:padding-top='0'>c</c></r></t>"
        + "<s css:display='inline' css:vertical-align='super' css:margin-left='5pt' css:background-color='rgba(0,0,0,0)'>s</s>"
        + "<w css:display='block' css:width='50%' css:border-top-style='solid' css:margin-left='1cm' css:color='red'>w</w>"
        + "<li css:display='list-item' css:color='blue'><css:marker css:display='inline'><css:text>\u25E6</css:text></css:marker>o</li>"
        + "</doc></css:page-sequence></css:root>");

    // The alpha channel is dropped: rgba(255,0,0,0.5) comes out as rgb(255,0,0).
    assertEquals("rgb(255,0,0)", fo.apply("//fo:flow/fo:block/fo:block/@color"));
    // Page-break-before always becomes break-before page, and pre-wrap becomes linefeed preserve,
    // no collapse and wrap. The count of margin attributes is 2: margin-left from the CSS and
    // margin-right written as 0pt.
    assertEquals("page 1em 0pt preserve false wrap 2", fo.apply("for $b in //fo:block[. = 'a'] return concat(string-join(($b/@break-before,"
        + " $b/@margin-left, $b/@margin-right, $b/@linefeed-treatment, $b/@white-space-collapse, $b/@wrap-option), ' '), ' ',"
        + " count($b/@*[starts-with(local-name(), 'margin')]))"));
    // The margin goes to the table's parent while the border stays on fo:table; the parent carries
    // no border and the table no margin, so those parts of the joined string are empty.
    assertEquals("3pt|solid|", fo.apply("for $t in //fo:table return concat($t/../@margin-top, '|', $t/@border-top-style, '|',"
        + " $t/../@border-top-style, $t/@margin-top)"));
    // Vertical-align middle on a cell becomes display-align center, and the unitless 0 padding is
    // written as 0pt.
    assertEquals("center 0pt", fo.apply("//fo:table-cell/concat(@display-align, ' ', @padding-top)"));
    // Vertical-align super becomes baseline-shift; a fully transparent rgba becomes transparent,
    // and the inline's margin-left is not written, so the count is 0.
    assertEquals("super transparent 0", fo.apply("for $i in //fo:inline[. = 's'] return concat($i/@baseline-shift, ' ',"
        + " $i/@background-color, ' ', count($i/@margin-left))"));
    // A block of a given width: the container holds the width, box and margins, the block the rest.
    assertEquals("50% solid 1cm red 0", fo.apply("//fo:block-container/concat(@width, ' ', @border-top-style, ' ', @margin-left,"
        + " ' ', fo:block/@color, ' ', count(fo:block/@border-top-style))"));
    // A circle bullet is drawn in the colour of the list item.
    assertEquals("circle blue", fo.apply("//fo:list-item-label//*:svg/*/concat(local-name(), ' ', @stroke)"));
  }

  @Test
  void pageRulesAreAddedToTheRoot() throws Exception {
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
    String doc = ROOT + "<css:page-sequence page='a'/></css:root>";
    Element pages = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        .createElementNS("http://www.w3.org/1998/CSS", "css:pages");
    // The two parameters in the order the stage reads them: the css:pages element, then the flag
    // asking for pages to be generated.
    List<XslStage.XslParameter> rules = Arrays.asList(
        new XslStage.XslParameter("pages", pages), new XslStage.XslParameter("generate-pages", Boolean.TRUE));

    String children = "string-join(/css:root/*/local-name(), ' ')";
    // With the parameters, the empty css:pages element is put before the page sequence; with null,
    // the root keeps only its page sequence.
    assertEquals("pages page-sequence", xpath(new PagesAddRulesStage(rules, options).transform(source(doc))).apply(children));
    assertEquals("page-sequence", xpath(new PagesAddRulesStage(null, options).transform(source(doc))).apply(children));
  }

  private static StreamSource source(String xml) {
    // The fixed system id gives the in-memory input a base URI for stages that resolve references
    // against the source.
    return new StreamSource(new StringReader(xml), "file:/doc.xml");
  }

  /** Runs the CSS to XSL-FO stylesheet; the returned function evaluates XPath 2.0 on its output. */
  private static Function<String, String> fo(String decorated) throws Exception {
    // Builds the stage from the default stylesheet name plus the .xsl extension, with default
    // options.
    return xpath(new XslStage(ChemistryConstants.DEFAULT_STYLESHEET_NAME + ".xsl", new OxygenPDFChemistryOptions())
        .transform(source(decorated)));
  }

  /** @return A function evaluating XPath on the document of the source, the fo and css prefixes bound. */
  private static Function<String, String> xpath(StreamSource source) throws Exception {
    // false asks Saxon for a processor without licensed features.
    Processor saxon = new Processor(false);
    XPathCompiler xpath = saxon.newXPathCompiler();
    xpath.declareNamespace("fo", "http://www.w3.org/1999/XSL/Format");
    xpath.declareNamespace("css", "http://www.w3.org/1998/CSS");
    // The output is parsed once; the returned function reuses this tree for every expression.
    XdmNode doc = saxon.newDocumentBuilder().build(source);
    return expression -> {
      try {
        // evaluateSingle gives null when nothing is selected; that case returns the empty string,
        // which the assertions expecting "" rely on.
        XdmItem item = xpath.evaluateSingle(expression, doc);
        return item == null ? "" : item.getStringValue();
      } catch (SaxonApiException e) {
        // The checked Saxon exception is rethrown unchecked so the lambda fits Function.
        throw new IllegalStateException(e);
      }
    };
  }
}
