package com.valtevik.chemistry.fop.filter;

import org.apache.fop.layoutmgr.ChemistryExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

import ro.dalvetec.basic.util.NumberParserUtil;

/**
 * 
 * Common methods for generating page sequences.
 *
 */
public abstract class AbstractPageSequenceFilter extends ElementStackFilter {
	/**
	 * Logger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(AbstractPageSequenceFilter.class);

	/**
	 * Constructor.
	 * 
	 * @param xmlReader The parent XML reader.
	 */
	protected AbstractPageSequenceFilter(XMLReader xmlReader) {
		super(xmlReader);
	}

	/**
	 * Opens a new page sequence.
	 * 
	 * @param pageName          The page name.
	 * @param initialPageNumber The initial page number.
	 * @param synthetic         true to mark the sequence as the rest of a
	 *                          previous sequence.
	 * 
	 * @throws SAXException If it fails writting the new events to the content
	 *                      handler.
	 */
	protected void openPageSequence(String pageName, int initialPageNumber, boolean synthetic) throws SAXException {
		log.debug("Open page sequence for {} with initial page number {}", pageName, initialPageNumber);

		// Remap auto page to FOP_default
		if ("auto".equals(pageName) || pageName == null || "".equals(pageName)) {
			pageName = "css2fo-default";
		}
		AttributesImpl pageSequenceAttrs = new AttributesImpl();
		pageSequenceAttrs.addAttribute("", "page", "page", "CDATA", pageName);

		// -1 means the element carries no page counter reset, so the attribute is left out and
		// numbering continues from the previous sequence.
		if (initialPageNumber != -1) {
			pageSequenceAttrs.addAttribute("", "initial-page-number", "initial-page-number", "CDATA",
					Integer.toString(initialPageNumber));
		}

		// Marks a sequence reopened after a split, so the layout side can treat it as a
		// continuation of the sequence before it.
		if (synthetic) {
			pageSequenceAttrs.addAttribute("http://www.valtevik.com/chemistry/extensions/fop",
					ChemistryExtensions.ATT_QNAME_REST_OF_SEQUENCE.getLocalName(),
					ChemistryExtensions.ATT_QNAME_REST_OF_SEQUENCE.toString(), "CDATA", "rest");
		}

		emitStart("http://www.w3.org/1998/CSS", "page-sequence", "css:page-sequence", pageSequenceAttrs);
	}

	/**
	 * Closes the current page sequence.
	 * 
	 * @throws SAXException If it fails writing the new events to the handler.
	 */
	protected void closePageSequence() throws SAXException {
		// Callers pair it with a following openPageSequence.
		emitEnd("http://www.w3.org/1998/CSS", "page-sequence", "css:page-sequence");
	}

	/**
	 * Retrieves the initial page number from an element.
	 * <p>
	 * Checks if 'counter-reset' is present between addAttributes and tries to parse
	 * the 'page' number, if it has one.
	 * 
	 * @param attrs The attributes of the current element.
	 * 
	 * @return The initial page number.
	 */
	protected int getInitialPageNumber(Attributes attrs) {
		// -1 is the "no reset" marker that openPageSequence and PageFilter test for.
		int value = -1;
		int index = attrs.getIndex("http://www.w3.org/1998/CSS", "counter-reset");
		if (index != -1) {
			value = parseInitialPageNumber(attrs.getValue(index));
		}
		return value;
	}

	/**
	 * Parses a string and returns a page number initializer value.
	 * 
	 * @param value The counter-reset CSS property value.
	 * 
	 * @return The page number or -1 if it does not reset the page.
	 */
	public static int parseInitialPageNumber(String value) {
		int scanResult = -1;
		// Splits on any whitespace run, so "page 5" and "page\t5" parse the same.
		String[] parts = value.split("\\s+");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if ("page".equals(part)) {
				try {
					// A bare "page" with no following number resets to 0, as does a number that
					// fails to parse.
					if (i < parts.length - 1) {
						scanResult = NumberParserUtil.parseInt(parts[i + 1]);
					} else {
						scanResult = 0;
					}
				} catch (ro.dalvetec.basic.util.NumberFormatException e) {
					scanResult = 0;
				}
				// Only the first "page" token counts. For "page 3 page 7" the result is 3.
				break;
			}
		}
		return scanResult;
	}
}
