package com.valtevik.chemistry.fop.filter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Move elements with column span to the top of the XML hierarchy.
 *
 */
public class ColumnSpanFilter extends ElementStackFilter {

	/**
	 * States if we are or not in a column span element.
	 */
	private boolean inColumnSpan;

	/**
	 * States if the page break attributes should be stripped from new open
	 * elements.
	 */
	private boolean stripPageBreaks;

	/**
	 * Properties that should be stripped from elements that are part of a spanning
	 * element.
	 */
	private static Set<String> columnSpanStrippedProperties = new HashSet<>(Arrays.asList("border-bottom-color", //$NON-NLS-1$
			"border-bottom-style", "border-bottom-width", "border-left-color", "border-left-style", "border-left-width", // $NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$ $NON-NLS-1$
			"border-right-color", "border-right-style", "border-right-width", "border-top-color", "border-top-style", // $NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$ $NON-NLS-1$
			"border-top-width", "padding-left", "padding-right", "padding-top", "padding-bottom", "margin-left", // $NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$ $NON-NLS-1$
			"margin-right", "margin-bottom", "margin-top", "min-height", "height", "page-break-before", // $NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$//$NON-NLS-1$ $NON-NLS-1$
			"page-break-after")); //$NON-NLS-1$

	private static Set<String> pageBreakProperties = new HashSet<>(Arrays.asList("page-break-before")); //$NON-NLS-1$

	/**
	 * Constructor.
	 * 
	 * @param parent The parent XML reader.
	 */
	public ColumnSpanFilter(XMLReader parent) {
		super(parent);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Elements outside the CSS namespace, and the css:before and css:after pseudo elements,
		// are tracked on the stack. Other CSS namespace elements pass straight through.
		if (!"http://www.w3.org/1998/CSS".equals(uri) || localName.equals("before") || localName.equals("after")) { //$NON-NLS-1$//$NON-NLS-2$
			emitEnd(uri, localName, qName);
			ElementStackFilter.ElementEntry entry = popElement();
			// After a spanning element closes, the open ancestors are closed and reopened so that
			// following content starts outside the span.
			if (hasElement() && entry.columnSpanAll) {
				if (closeOpenElements()) {
					// The reopened ancestors are continuations, so page-break-before is stripped
					// to keep them from forcing a new page.
					stripPageBreaks = true;
					try {
						reopenElements();
					} finally {
						stripPageBreaks = false;
					}
				}
			}
		} else {
			super.endElement(uri, localName, qName);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (!"http://www.w3.org/1998/CSS".equals(uri) || localName.equals("before") || localName.equals("after")) {
			ElementStackFilter.ElementEntry elem = new ElementStackFilter.ElementEntry(uri, localName, qName,
					attributes);
			String display = attributes.getValue("http://www.w3.org/1998/CSS", "display");

			ElementEntry parent = currentElement();
			// The table flag is inherited, so every descendant of a table keeps it.
			elem.inTable = (parent != null && parent.inTable) || "table".equals(display);

			// Spanning is honoured only on the root or on block and table elements outside a
			// table. Table parts never break out.
			if (parent == null || !parent.inTable && ("table".equals(display) || "block".equals(display))) {
				applyColumnSpan(elem);
			}
			emitStart(uri, localName, qName, elem.attributes);
			pushElement(elem);
		} else {
			// Uninteresting namespace, pass along
			super.startElement(uri, localName, qName, attributes);
		}
	}

	/**
	 * Applies the column spanning, if available.
	 * 
	 * @param elem The current element to check for a column-span attribute.
	 * 
	 * @throws SAXException If it fails to write the new close/open tags for the
	 *                      spanning element.
	 */
	private void applyColumnSpan(ElementStackFilter.ElementEntry elem) throws SAXException {
		int csIndex = elem.attributes.getIndex("http://www.w3.org/1998/CSS", "column-span");
		if (csIndex != -1) {
			elem.columnSpanAll = "all".equals(elem.attributes.getValue(csIndex)); //$NON-NLS-1$
			// column-span is removed from the element itself. The restart in applyColumnSpan puts
			// it back on the outermost reopened ancestor instead.
			elem.attributes.removeAttribute(csIndex);
		}
		if (elem.columnSpanAll) {
			inColumnSpan = true;
			try {
				// The open ancestors are closed and reopened while inColumnSpan is set, so
				// adjustAttributes marks the reopened chain as spanning. The spanning element is
				// pushed only after this, so it is not part of that chain.
				if (closeOpenElements()) {
					reopenElements();
				}
			} finally {
				inColumnSpan = false;
			}
		}
	}

	@Override
	protected AttributesImpl adjustAttributes(int elementIndex, AttributesImpl attributes) {
		AttributesImpl result = super.adjustAttributes(elementIndex, attributes);
		if (inColumnSpan) {
			// Index 0 is the outermost reopened element, and it carries column-span:all. A copy is
			// made so the stored attributes are left unchanged.
			if (elementIndex == 0) {
				// Make sure we restore column span property.
				result = new AttributesImpl(result);
				result.addAttribute("http://www.w3.org/1998/CSS", "column-span", "css:column-span", "CDATA", "all");
			}
			// Borders, padding, margins, height and page breaks are removed so the reopened
			// ancestors do not draw a second box around the spanning part.
			removeProperties(result, columnSpanStrippedProperties);
		}
		if (stripPageBreaks) {
			removeProperties(result, pageBreakProperties);
		}
		return result;
	}

	private void removeProperties(AttributesImpl result, Set<String> propertySet) {
		// The loop runs backwards so that removing an attribute does not shift the indexes still
		// to be visited.
		for (int i = result.getLength() - 1; i >= 0; i--) {
			String name = result.getLocalName(i);
			if ("http://www.w3.org/1998/CSS".equals(result.getURI(i)) && propertySet.contains(name)) {
				result.removeAttribute(i);
			}
		}
	}
}
