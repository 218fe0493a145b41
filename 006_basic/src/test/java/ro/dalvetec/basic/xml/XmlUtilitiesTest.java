package ro.dalvetec.basic.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class XmlUtilitiesTest {

  private static Document parse(String xml) throws Exception {
    AttrOrderDomParser parser = new AttrOrderDomParser(false, true);
    parser.parse(new InputSource(new StringReader(xml)));
    return parser.getDocument();
  }

  @Test
  void domParsingKeepsTheAttributeOrder() throws Exception {
    Document doc = parse("<r xmlns:x='urn:x' b='1' a=' 2 '><x:c z='1' y='2'/></r>");
    Element root = doc.getDocumentElement();
    assertArrayEquals(new String[] {"xmlns:x", "b", "a"}, (String[]) root.getUserData("attributesOrder"));
    String[][] raw = (String[][]) root.getUserData(AttrOrderDomParser.NOT_NORMALIZED_VALUES);
    assertEquals(" 2 ", raw[2][1]);
  }

  @Test
  void serializationAndNamespaceMapping() throws Exception {
    Document doc = parse("<r xmlns:x='urn:x'><x:c/></r>");
    assertTrue(XmlSerializationUtil.serialize(doc.getDocumentElement(), false)
        .startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><r"));
    Element c = (Element) doc.getDocumentElement().getFirstChild();
    ProxyNamespaceMapping mapping = new ProxyNamespaceMapping(c);
    assertEquals("urn:x", mapping.getNamespaceForPrefix("x"));
    assertEquals("x", mapping.getPrefixForNamespace("urn:x"));
  }

  @Test
  void invalidXmlCharactersAreFilteredAndReported() {
    List<String> errors = new ArrayList<>();
    assertEquals("ab", XmlFilteringUtil.filterInvalidXMLChars("a\u0001b", errors::add).toString());
    assertEquals(1, errors.size());
    assertEquals("ok", XmlFilteringUtil.filterInvalidXMLChars("ok", errors::add).toString());
    // A lone high surrogate at the end.
    assertEquals("ab", XmlFilteringUtil.filterInvalidXMLChars("ab\uD800", errors::add).toString());
    assertEquals(2, errors.size());
  }
}
