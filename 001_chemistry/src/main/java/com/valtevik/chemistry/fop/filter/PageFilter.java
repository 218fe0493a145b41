package com.valtevik.chemistry.fop.filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A filter that checks page properties on block elements to insert page
 * sequences.
 *
 */
public class PageFilter extends AbstractPageSequenceFilter {
	/**
	 * Logger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(PageFilter.class);

	/**
	 * Constructor.
	 * 
	 * @param parent The parent XML reader.
	 */
	public PageFilter(XMLReader parent) {
		super(parent);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		emitEnd(uri, localName, qName);
		ElementStackFilter.ElementEntry closed = popElement();
		// When the stack has no element left, the root element has just closed. The last page
		// sequence and the synthetic css:root are then closed.
		if (!hasElement()) {
			log.debug("No element left, closing the page sequence and root."); //$NON-NLS-1$
			closePageSequence();
			emitEnd("http://www.w3.org/1998/CSS", "root", "css:root");
			closeOpenElements();
		} else {
			String parentPageName = currentPageName();
			// Returning to a parent with a different page means the child's sequence must end and
			// the parent's page resumes in a new sequence.
			if (parentPageName != null && !closed.pageName.equals(parentPageName)) {
				log.debug("Closing elements because parent has different page name."); //$NON-NLS-1$
				if (closeOpenElements()) {
					closePageSequence();
					// The parent's page resumes with the numbering going on.
					openPageSequence(parentPageName, -1, false);
					reopenElements();
				}
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		log.debug("==================================================="); //$NON-NLS-1$
		log.debug("Start element {}", localName); //$NON-NLS-1$
		log.debug("Current page is {}", currentPageName()); //$NON-NLS-1$

		// Just create an element ElementEntry
		ElementStackFilter.ElementEntry created = new ElementStackFilter.ElementEntry(uri, localName, qName, attrs);
		String display = attrs.getValue("http://www.w3.org/1998/CSS", "display");

		ElementEntry parent = currentElement();
		if (parent == null) {
			// The first element is preceded by a synthetic css:root that wraps all page sequences.
			emitStart("http://www.w3.org/1998/CSS", "root", "css:root", new AttributesImpl());
		}

		// Remember if we're inside a table
		created.inTable = parent != null && parent.inTable || "table".equals(display); 

		// Inside a table, no element can change the page. It inherits its parent's page so a table
		// is never split across sequences.
		if (parent == null || !parent.inTable && ("table".equals(display) || "block".equals(display)
				|| "inline".equals(display))) {
			// Only table, block and inline elements can carry a page
			resolvePageName(attrs, created, parent);
			log.debug("Page for {} is {} with parent {}", //$NON-NLS-1$
					new Object[] { localName, created.pageName, parent });
			openPageIfChanged(attrs, created, parent);
		} else {
			// The others inherit it from the parent.
			created.pageName = parent.pageName;
		}

		emitStart(uri, localName, qName, created.attributes);
		pushElement(created);
	}

	/**
	 * Resolves the page name as found in the current element, or it's parent.
	 * 
	 * @param attrs  The element attributes.
	 * @param entry  The entry to fill with resolved value.
	 * @param parent The parent element.
	 */
	private void resolvePageName(Attributes attrs, ElementStackFilter.ElementEntry entry, ElementStackFilter.ElementEntry parent) {
		int pageIndex = entry.attributes.getIndex("http://www.w3.org/1998/CSS", "page");
		if (pageIndex != -1) {
			// attrs and entry.attributes hold the same attributes in the same order, so the index
			// found in the copy is valid for attrs.
			entry.pageName = attrs.getValue(pageIndex);
			entry.attributes.removeAttribute(pageIndex);
		}
		if (entry.pageName == null) {
			if (parent != null) {
				entry.pageName = parent.pageName;
			} else {
				entry.pageName = "css2fo-default";
			}
		}
	}

	/**
	 * Open a new page sequence if the current page name is different from the
	 * parent.
	 * 
	 * @param attrs  The element attributes.
	 * @param child  The current element.
	 * @param parent The parent element.
	 * 
	 * @throws SAXException If it fails to write the new tags to the handler.
	 */
	private void openPageIfChanged(Attributes attrs, ElementStackFilter.ElementEntry child, ElementStackFilter.ElementEntry parent)
			throws SAXException {
		int initialPageNumber = getInitialPageNumber(attrs);
		// if we don't have a parent, if the parent has a different page name or if
		// there is a page number reset, then we open a page sequence.
		boolean openPageSequence = parent == null || !child.pageName.equals(parent.pageName) || initialPageNumber != -1;
		if (openPageSequence) {
			// The open ancestors must close before the sequence boundary and reopen inside the new
			// sequence, so nesting stays well formed.
			boolean wasOpen = closeOpenElements();

			// With no parent there is no sequence open yet, so there is nothing to end.
			if (parent != null && parent.pageName != null) {
				closePageSequence();
			}

			openPageSequence(child.pageName, initialPageNumber, false);

			if (wasOpen) {
				reopenElements();
			}
		}
	}

	/**
	 * Returns the current page name.
	 * 
	 * @return The current page name if present, or null if not present.
	 */
	private String currentPageName() {
		String pageName = null;
		ElementStackFilter.ElementEntry currentElement = currentElement();
		if (currentElement != null) {
			pageName = currentElement.pageName;
		}
		return pageName;
	}
}
