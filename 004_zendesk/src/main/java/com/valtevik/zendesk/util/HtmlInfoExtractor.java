package com.valtevik.zendesk.util;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads the title, the body and the references of one XHTML page.
 */
public class HtmlInfoExtractor {

  /**
   * Built with false, so no licensed Saxon features are asked for.
   */
  private final Processor processor = new Processor(false);
  private final XdmNode document;
  private String titlePrefix;
  private String titleSuffix;

  /**
   * Parses the page. External entities and DTDs are resolved to empty input.
   * 
   * @param htmlFile The XHTML page.
   * @throws SaxonApiException If the page cannot be parsed.
   * @throws ParserConfigurationException If no SAX parser can be made.
   * @throws SAXException If no SAX parser can be made.
   */
  public HtmlInfoExtractor(File htmlFile) throws SaxonApiException, ParserConfigurationException, SAXException {
    // A new reader for each page, since the resolver below is set on it.
    XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    // Every external DTD or entity reads as empty text, so a DOCTYPE pointing elsewhere is not
    // fetched.
    reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    // The file URI is the system ID, so relative references in the page resolve against its own
    // folder. The tree is built once and shared by all later queries.
    document = processor.newDocumentBuilder().build(
        new SAXSource(reader, new InputSource(htmlFile.toURI().toString())));
  }

  /**
   * @param titlePrefix Text put before the title, may be <code>null</code>.
   */
  public void setTitlePrefix(String titlePrefix) {
    this.titlePrefix = titlePrefix;
  }

  /**
   * @param titleSuffix Text put after the title, may be <code>null</code>.
   */
  public void setTitleSuffix(String titleSuffix) {
    this.titleSuffix = titleSuffix;
  }

  /**
   * @return The prefix, the text of the title element and the suffix, or an empty string if the
   *         page has no title.
   * @throws SaxonApiException If the XPath fails.
   * @throws XPathException If the XPath result cannot be read.
   */
  public String getTitle() throws SaxonApiException, XPathException {
    // The *: test matches any namespace, so the first title in document order wins; a head title
    // comes before an SVG title in the body.
    String title = xpath().evaluate("normalize-space((//*:title)[1])", document).getUnderlyingValue().getStringValue();
    // With no title, or only spaces, the prefix and suffix are not added either, so the result is
    // empty rather than the prefix alone.
    if (title.isEmpty()) {
      return title;
    }
    return (titlePrefix != null ? titlePrefix : "") + title + (titleSuffix != null ? titleSuffix : "");
  }

  /**
   * @return The serialized content of the body element, with attribute values as written.
   * @throws SaxonApiException If the body cannot be serialized.
   */
  public String getBody() throws SaxonApiException {
    Serializer serializer = processor.newSerializer();
    // The xml method writes empty elements in the self-closing form, such as <img .../>.
    serializer.setOutputProperty(Serializer.Property.METHOD, "xml");
    // Each child is serialized on its own, so a declaration would otherwise appear before every
    // one of them.
    serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
    StringBuilder body = new StringBuilder();
    // Only the children of the first body are kept, text and comments included, so the body tag
    // itself is left out. node() gives only nodes, so the cast holds.
    for (XdmItem node : xpath().evaluate("(//*:body)[1]/node()", document)) {
      body.append(serializer.serializeNodeToString((XdmNode) node));
    }
    return body.toString();
  }

  /**
   * @return The local links to other HTML pages, with their fragments.
   * @throws SaxonApiException If the XPath fails.
   */
  public List<String> getAllCrossRefHrefs() throws SaxonApiException {
    // Same attribute as the resource query below; the two split the links by whether they target a
    // page.
    return getLocalValues("//*:a/@href", true);
  }

  /**
   * @return The local links to files that are not HTML pages.
   * @throws SaxonApiException If the XPath fails.
   */
  public List<String> getAllAnchorReferencesToResources() throws SaxonApiException {
    return getLocalValues("//*:a/@href", false);
  }

  /**
   * @return The sources of the images.
   * @throws SaxonApiException If the XPath fails.
   */
  public List<String> getAllImgSrcValues() throws SaxonApiException {
    return getLocalValues("//*:img/@src", null);
  }

  /**
   * @return The data of the objects.
   * @throws SaxonApiException If the XPath fails.
   */
  public List<String> getAllObjectDataValues() throws SaxonApiException {
    return getLocalValues("//*:object/@data", null);
  }

  /**
   * @return The sources of the audio elements.
   * @throws SaxonApiException If the XPath fails.
   */
  public List<String> getAllAudioSrcValues() throws SaxonApiException {
    return getLocalValues("//*:audio/@src", null);
  }

  /**
   * @return The sources of the video elements.
   * @throws SaxonApiException If the XPath fails.
   */
  public List<String> getAllVideoSrcValues() throws SaxonApiException {
    return getLocalValues("//*:video/@src", null);
  }

  /**
   * @param expression XPath giving attributes.
   * @param htmlPages <code>true</code> to keep only links to HTML pages, <code>false</code> to
   *                  keep only the others, <code>null</code> to keep all.
   * @return The distinct local values, in document order.
   */
  private List<String> getLocalValues(String expression, Boolean htmlPages) throws SaxonApiException {
    List<String> values = new ArrayList<>();
    for (XdmItem item : xpath().evaluate(expression, document)) {
      String value = item.getStringValue();
      // The query or fragment is cut and case is lowered only to test the extension; the value is
      // kept as written. "d/b.html#s1" gives path "d/b.html", a page.
      String path = value.replaceFirst("[#?].*", "").toLowerCase();
      boolean isPage = path.endsWith(".html") || path.endsWith(".htm");
      // A bare "#s1" leaves an empty path and is dropped. Duplicates are found by the exact text,
      // so "a.html" and "a.html#s1" are both kept.
      if (!path.isEmpty() && !OxygenZendeskUtil.isRemoteResource(value)
          && (htmlPages == null || htmlPages == isPage) && !values.contains(value)) {
        values.add(value);
      }
    }
    return values;
  }

  /**
   * A new compiler each time with no namespaces declared, which is why the queries use *: tests.
   */
  private XPathCompiler xpath() {
    return processor.newXPathCompiler();
  }
}
