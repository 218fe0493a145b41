/*
 * styled() parses an XML string and style sheets into an AuthorDocumentFacade. prop() looks an
 * element up by id and reads one computed property as a string. The expected values use the
 * engine's own forms: rgb(r,g,b) for colors, a bare number such as 10.0 for font sizes, and null
 * where a value such as page: auto leaves the property unset. Counter cases go through the
 * stylesheet's before-elements and the counters manager. The editing case moves by offsets through
 * the controller and serializes through the document reader.
 */
package ro.dalvetec.ecss.css.csstopdf.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.css.sac.InputSource;

import ro.dalvetec.ecss.component.CSSInputSource;
import ro.dalvetec.ecss.css.Styles;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;

/**
 * The rules of the CSS engine: cascade, inheritance, selectors, shorthands, counters, the tree.
 */
class CssEngineTest {

  /** Styles a document; the first sheet is the bundled default (origin 0), the others user sheets. */
  static AuthorDocumentFacade styled(String xml, String... sheets) throws Exception {
    // The first sheet gets origin 0 and the rest origin 2. Sheet i gets the URI
    // file:/css/s{i}.css, so its relative url() values resolve there, and a link to /css/s1.css
    // from the document matches sheet 1.
    CSSInputSource[] css = new CSSInputSource[sheets.length];
    for (int i = 0; i < sheets.length; i++) {
      InputSource in = new InputSource(new StringReader(sheets[i]));
      in.setURI("file:/css/s" + i + ".css");
      css[i] = new CSSInputSource(in, (byte) (i == 0 ? 0 : 2));
    }
    // Relative URLs in the document's own style elements resolve against file:/doc/d.xml.
    return new AuthorDocumentFacadeFactory().createFacade(new StreamSource(new StringReader(xml), "file:/doc/d.xml"), css,
        () -> new Styles(true), null);
  }

  static String prop(AuthorDocumentFacade facade, String id, String property) {
    Styles styles = facade.getStylesheetFacade().getStyles(facade.getDocument().getElementById(id));
    // String.valueOf turns an unset property into the text "null".
    return String.valueOf(styles.getProperty(Styles.getPropertyIndex(property)));
  }

  @Test
  void cascadeWeighsImportanceOriginSpecificityAndOrder() throws Exception {
    AuthorDocumentFacade f = styled("<html><p id='a' class='c' style='color: red; margin-bottom: 6pt'/><p id='b' class='c'/></html>",
        "p { display: block; color: green !important; margin-top: 1pt; margin-bottom: 1pt }",
        "p { margin-top: 3pt; margin-left: 9pt } #b { margin-top: 5pt } p { margin-top: 4pt } "
        + "p.c { margin-left: 7pt !important } p.c { margin-left: 8pt }");
    assertEquals("block", prop(f, "a", "display"));
    // Green wins over the inline red because !important in the default sheet outranks a normal
    // inline declaration.
    assertEquals("rgb(0,128,0)", prop(f, "a", "color"));
    assertEquals("6pt", prop(f, "a", "margin-bottom"));
    // For margin-top, 3pt and 4pt have equal specificity, so the later 4pt wins, and the user
    // origin overrides the default 1pt.
    assertEquals("4pt", prop(f, "a", "margin-top"));
    // The id selector #b outweighs the later p rule.
    assertEquals("5pt", prop(f, "b", "margin-top"));
    // 7pt is !important, so it beats the later 8pt of the same specificity.
    assertEquals("7pt", prop(f, "a", "margin-left"));
  }

  @Test
  void inheritsComputedValuesAndTheInheritKeyword() throws Exception {
    AuthorDocumentFacade f = styled("<doc><a id='a'><b id='b'/></a></doc>", "b { display: block }",
        "a { color: #ff0000; font-size: 20pt; margin-top: 3pt; font-weight: bold; page: auto } "
        + "b { margin-top: inherit; font-size: 50%; font-weight: bolder }");
    assertEquals("rgb(255,0,0)", prop(f, "b", "color"));
    // 50% of the inherited 20pt gives 10.0.
    assertEquals("10.0", prop(f, "b", "font-size"));
    assertEquals("3pt", prop(f, "b", "margin-top"));
    // bolder than the parent's bold (700) gives 900.
    assertEquals("900", prop(f, "b", "font-weight"));
    assertEquals("null", prop(f, "a", "page"));
    // The default style sheet styles XHTML only.
    assertEquals("inline", prop(f, "b", "display"));
  }

  @Test
  void matchesAttributeSiblingChildAndFirstChildSelectors() throws Exception {
    AuthorDocumentFacade f = styled("<doc><s id='s' lang='en-US' k='one two'/><t id='t' a='v'/><u><v id='v'/></u></doc>", "",
        "[lang|='en'] { margin-top: 1pt } [k~='two'] { margin-left: 1pt } s + t { margin-top: 2pt } t[a='v'] { margin-left: 2pt } "
        + "doc > v { margin-top: 9pt } u > v { margin-top: 3pt } doc v { margin-left: 3pt } "
        + "s:first-child { margin-right: 1pt } t:first-child { margin-right: 9pt }");
    // s matches through |= on en-US, ~= on "one two" and :first-child.
    assertEquals("1pt 1pt 1pt", prop(f, "s", "margin-top") + " " + prop(f, "s", "margin-left") + " " + prop(f, "s", "margin-right"));
    // t is not a first child, so margin-right keeps its initial 0.
    assertEquals("2pt 2pt 0", prop(f, "t", "margin-top") + " " + prop(f, "t", "margin-left") + " " + prop(f, "t", "margin-right"));
    // doc > v does not match because v's parent is u. u > v and the descendant selector doc v give
    // 3pt each.
    assertEquals("3pt 3pt", prop(f, "v", "margin-top") + " " + prop(f, "v", "margin-left"));
  }

  @Test
  void expandsShorthands() throws Exception {
    AuthorDocumentFacade f = styled("<doc><p id='p'/></doc>", "",
        "p { margin: 1pt 2pt 3pt; border-left: thick double; font: bold 10pt/12pt Arial, sans-serif; list-style: square inside }");
    // With three margin values, the missing left side copies the right side, 2pt.
    assertEquals("1pt 2pt 3pt 2pt", prop(f, "p", "margin-top") + " " + prop(f, "p", "margin-right") + " "
        + prop(f, "p", "margin-bottom") + " " + prop(f, "p", "margin-left"));
    // border-left touches only the left side, so the top style stays none.
    assertEquals("thick double none", prop(f, "p", "border-left-width") + " " + prop(f, "p", "border-left-style") + " "
        + prop(f, "p", "border-top-style"));
    assertEquals("700 10.0 12pt Arial, sans-serif", prop(f, "p", "font-weight") + " " + prop(f, "p", "font-size") + " "
        + prop(f, "p", "line-height") + " " + prop(f, "p", "font-family"));
    assertEquals("square inside", prop(f, "p", "list-style-type") + " " + prop(f, "p", "list-style-position"));
  }

  @Test
  void styleElementsOfHtmlApplyAmongTheLinkedSheetsInDocumentOrder() throws Exception {
    AuthorDocumentFacade f = styled("<html><head><style>p { margin-top: 1pt; margin-left: 1pt; -oxy-foreground-image: url(i.png) }</style>"
        + "<link rel='stylesheet' href='/css/s1.css'/><style>p { margin-left: 3pt }</style></head><body><p id='p'/></body></html>",
        "", "p { margin-top: 2pt; margin-left: 2pt; margin-right: 2pt }", "p { margin-right: 4pt }");
    // Style, link and style apply in document order, with the unlinked user sheet after them.
    // margin-top 1pt is overridden by s1's 2pt, margin-left ends at 3pt from the second style
    // element, and margin-right ends at 4pt from s2.
    assertEquals("2pt 3pt 4pt", prop(f, "p", "margin-top") + " " + prop(f, "p", "margin-left") + " " + prop(f, "p", "margin-right"));
    // The image URL comes from a style element, so it resolves against the document, not a sheet.
    assertEquals("file:/doc/i.png", prop(f, "p", "-oxy-foreground-image"));
  }

  @Test
  void countersFollowTheCss21Scopes() throws Exception {
    AuthorDocumentFacade f = styled("<doc><sec><h id='1'/><sec><h id='2'/><h id='3'/></sec><h id='4'/></sec><sec><h id='5'/></sec></doc>",
        "", "sec { counter-reset: n } h { counter-increment: n } h:before { content: counters(n, '.', upper-roman) }");
    StringBuilder values = new StringBuilder();
    for (String id : new String[] {"1", "2", "3", "4", "5"}) {
      AuthorElement h = (AuthorElement) f.getDocument().getElementById(id);
      values.append(f.getCountersManagerFacade().getCounterValue(f.getStylesheetFacade().getBeforeElements(h)[0], "n", true)).append(' ');
    }
    // The inner sec's reset scope covers its following sibling h4, so h4 continues the inner
    // counter as I.III. h5 is back at one level.
    assertEquals("I I.I I.II I.III I ", values.toString());
    // 28 in upper-alpha runs past Z (26) to AA (27) and AB. 0 has no roman form and prints as 0.
    assertEquals("iv AB 07 \u03B2 0", CountersManagerFacade.format(4, "lower-roman") + " " + CountersManagerFacade.format(28, "upper-alpha")
        + " " + CountersManagerFacade.format(7, "decimal-leading-zero") + " " + CountersManagerFacade.format(2, "lower-greek")
        + " " + CountersManagerFacade.format(0, "lower-roman"));
  }

  @Test
  void insertsByOffsetAndSerializes() throws Exception {
    AuthorDocumentFacade f = styled("<r a='x&amp;y'>ab</r>", "");
    AuthorDocumentController c = f.getController();
    AuthorElement root = f.getDocument().getRootElement();
    // Offset 1 is the root's start, a and b take 2 and 3, and 4 is its end.
    assertEquals("1 4", root.getStartOffset() + " " + root.getEndOffset());
    // Inserting at offset 3 puts the text between a and b.
    c.insertText(3, "<");
    AuthorElement first = c.createElement("e");
    c.insertElement(root.getStartOffset() + 1, first);
    c.insertElement(root.getEndOffset(), c.createElement("g"));
    // One past e's end offset is the place right after e.
    c.insertElement(first.getEndOffset() + 1, c.createElement("f"));
    c.insertElement(root.getEndOffset(), c.createElement("h"));
    // One before the root's end is h's end offset, so the text lands inside h.
    c.insertText(root.getEndOffset() - 1, "i");
    StringWriter out = new StringWriter();
    f.getDocumentReader().transferTo(out);
    // Both & and < are escaped on output, in attributes and in text alike.
    assertEquals("<r a=\"x&amp;y\"><e/><f/>a&lt;b<g/><h>i</h></r>", out.toString());
  }

  @Test
  void loadsPrintMediaImportsAndVendorProperties(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("imported.css"), "p { margin-left: 2pt }");
    AuthorDocumentFacade f = styled("<doc><p id='p'/></doc>", "",
        "@import url(" + dir.toUri() + "imported.css); @media screen { p { color: blue } } @media print { p { margin-top: 2pt } } "
        + "p { -oxy-foreground-image: url(i.png); -oxy-page-group: start }");
    // The screen rule is skipped, so color stays black. The print rule and the imported sheet both
    // apply.
    assertEquals("rgb(0,0,0) 2pt 2pt", prop(f, "p", "color") + " " + prop(f, "p", "margin-top") + " " + prop(f, "p", "margin-left"));
    // url(i.png) in this sheet resolves against file:/css/s1.css.
    assertEquals("file:/css/i.png start", prop(f, "p", "-oxy-foreground-image") + " " + prop(f, "p", "-oxy-page-group"));
    assertNull(f.getStylesheetFacade().getMarkerElement(f.getDocument().getRootElement()));
  }
}
