/*
 * Runs a small FO document through BlockWrappingFilter and compares the serialized result with an
 * expected string. The filter wraps the XML reader from ReaderFactory and is handed to SAXSource
 * as its reader, so the identity transformer pulls every parse event through it. The expected
 * output shows each line of the pre-formatted block turned into its own nested fo:block, while the
 * first block has no white-space setting and is left as it was.
 */
package com.valtevik.chemistry.fop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.fop.filter.BlockWrappingFilter;

class BlockWrappingFilterTest {

  @Test
  void preformattedLinesBecomeBlocks() throws Exception {
    String fo = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:block>x</fo:block>"
        + "<fo:block white-space='pre' wrap-option='wrap'>a\n<fo:inline id='i' font-weight='bold'>b\nc</fo:inline>\n</fo:block></fo:root>";
    // The filter only sees events if it is the reader that does the parsing, which is why it is
    // passed to SAXSource below and not applied afterwards.
    BlockWrappingFilter filter = new BlockWrappingFilter(ReaderFactory.createXmlReader(new OxygenPDFChemistryOptions()));
    StringWriter out = new StringWriter();
    Transformer identity = TransformerFactory.newInstance().newTransformer();
    // Without this the output would begin with an XML declaration and the exact string comparison
    // would fail.
    identity.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    // The pre block holds three line feeds: after a, inside the inline between b and c, and at the
    // end. That gives four lines, a, b, c and an empty one, so the expected output has four
    // blocks, the last being an empty fo:block.
    identity.transform(new SAXSource(filter, new InputSource(new StringReader(fo))), new StreamResult(out));
    // The inline is closed and reopened around the line break, without its id and without the
    // css:synthetic marker that FOP rejects.
    assertEquals("<fo:root xmlns:css=\"http://www.w3.org/1998/CSS\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
        + "<fo:block>x</fo:block><fo:block white-space=\"pre\" wrap-option=\"wrap\"><fo:block>a</fo:block>"
        + "<fo:block><fo:inline id=\"i\" font-weight=\"bold\">b</fo:inline></fo:block>"
        + "<fo:block><fo:inline font-weight=\"bold\">c</fo:inline></fo:block><fo:block/></fo:block></fo:root>",
        out.toString());
  }
}
