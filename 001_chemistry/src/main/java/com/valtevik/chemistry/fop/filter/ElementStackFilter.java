package com.valtevik.chemistry.fop.filter;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Base class for filters that buffer start/end element events.
 * <p>
 * Handles associated orphan namespaces.
 *
 */
public abstract class ElementStackFilter extends XMLFilterImpl {
	/**
	 * Logger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(ElementStackFilter.class);

	/**
	 * The stack 
	 */
	private final ArrayList<StackEntry> stack = new ArrayList<>();
	
	
	private final ArrayList<StackEntry> changebarStack = new ArrayList<>();

	/**
	 * The top element index entry
	 */
	protected int topElementIndex = -1;

	private boolean changebarOpen;
	
	protected boolean addSynthetic = true;

	/**
	 * Constructor.
	 */
	protected ElementStackFilter() {
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param parent The parent XML reader.
	 */
	protected ElementStackFilter(XMLReader parent) {
		super(parent);
	}

	/**
	 * Closes all open elements.
	 * 
	 * @return true if any elements were closed.
	 * 
	 * @throws SAXException If it fails to close any of the open elements.
	 */
	protected boolean closeOpenElements() throws SAXException {
		boolean closed = false;
		log.debug("Closing "); //$NON-NLS-1$
		log.debug("======"); //$NON-NLS-1$
		// Entries are closed innermost first. Prefix mappings are ended in the same reverse order
		// they were started.
		for (int i = stack.size() - 1; i >= 0; i--) {
			StackEntry stackEntry = stack.get(i);
			if (stackEntry instanceof ElementEntry) {
				// Before the first element is closed, an open changebar gets a synthetic end
				// marker so the changebar does not cross the closing boundary.
				if (this.changebarOpen) {
					AttributesImpl attributesImpl = new AttributesImpl();
					attributesImpl.addAttribute("http://www.w3.org/1998/CSS", "display", "css:display", "CDATA", "-oxy-changebar-end");
					attributesImpl.addAttribute("http://www.w3.org/1998/CSS", "synthetic", "css:synthetic", "CDATA", "true");
					ElementEntry changebarElementEntry = new ElementEntry("http://www.w3.org/1998/CSS", "after", "css:after", attributesImpl);
					emitStart(changebarElementEntry.namespaceUri, changebarElementEntry.localName, changebarElementEntry.qName, changebarElementEntry.attributes);
					emitEnd(changebarElementEntry.namespaceUri, changebarElementEntry.localName, changebarElementEntry.qName);
					this.changebarOpen = false;
				}
				ElementEntry elem = (ElementEntry) stackEntry;
				emitEnd(elem.namespaceUri, elem.localName, elem.qName);
			} else {
				emitEndPrefixMapping(((PrefixMappingEntry) stackEntry).prefix);
			}
			closed = true;
		}
		log.debug("-------"); //$NON-NLS-1$
		return closed;
	}

	/**
	 * Override to make the call into the parent.
	 * 
	 * @param prefix The prefix to remap.
	 * 
	 * @see XMLFilterImpl#endPrefixMapping(String)
	 * 
	 * @throws SAXException If anything happens.
	 */
	public void emitEndPrefixMapping(String prefix) throws SAXException {
		super.endPrefixMapping(prefix);
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		// The loop stops at index 1, so the entry at index 0, which is the "css" mapping added in
		// startDocument, is never removed here. endDocument calls this for "css" to balance that
		// mapping.
		for (int i = stack.size() - 1; i > 0; i--) {
			// Assume last prefix mapping to be closed.
			if (stack.get(i) instanceof PrefixMappingEntry) {
				if (prefix.equals(((PrefixMappingEntry) stack.get(i)).prefix)) {
					stack.remove(i);
					break;
				}
			}
		}
		super.endPrefixMapping(prefix);
	}

	@Override
	public void endDocument() throws SAXException {
		endPrefixMapping("css");
		super.endDocument();
	}

	/**
	 * Call to superclass.
	 * 
	 * @param uri        The element's URI.
	 * @param localName  The element's local name.
	 * @param qName      The element's full name.
	 * @param attributes The element's attributes.
	 * 
	 * @throws SAXException If it fails to emit the start element tag.
	 */
	public void emitStart(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		log.debug("<{}>", localName); //$NON-NLS-1$
		super.startElement(uri, localName, qName, attributes);
	}

	/**
	 * Call to superclass.
	 * 
	 * @param uri       The element's URI.
	 * @param localName The element's local name.
	 * @param qName     The element's full name.
	 * 
	 * @throws SAXException If it fails to close the element during emit.
	 */
	public void emitEnd(String uri, String localName, String qName) throws SAXException {
		log.debug("</{}>", localName); //$NON-NLS-1$
		super.endElement(uri, localName, qName);
	}

	/**
	 * For an attributes list, create a new Attributes object which lacks any
	 * attributes of type ID. This can be used to prevent duplicated id warnings in
	 * multi-page documents.
	 * <p>
	 * This method is full overhead so callers should only call it when doing
	 * multi-page processing.
	 * 
	 * @see ElementStackFilter#reopenElements()
	 * @param att The passed in attributes
	 * @return a copy of att minus any ID attributes
	 */
	protected static AttributesImpl copyWithoutIds(Attributes att) {
		AttributesImpl ret = new AttributesImpl(att);
		for (int i = ret.getLength() - 1; i >= 0; i--) {
			// We assume it's a well-formed document so we remove both declared IDs and any
			// attributes named id.
			String type = ret.getType(i);
			// Both declared ID types and attributes named "id" in any letter case are removed, so
			// reopened copies do not repeat the same ID.
			if ("ID".equals(type) || "id".equalsIgnoreCase(ret.getLocalName(i))) {
				ret.removeAttribute(i);
			}
		}
		return ret;
	}

	/**
	 * Reopens all elements.
	 * 
	 * @throws SAXException If it fails to write all the start elements to the
	 *                      target handler.
	 */
	protected void reopenElements() throws SAXException {
		log.debug("Reopen "); //$NON-NLS-1$
		log.debug("======"); //$NON-NLS-1$
		int elementIndex = 0;
		// The stack is replayed outermost first. elementIndex counts only elements, which gives
		// adjustAttributes index 0 for the outermost one.
		for (int i = 0; i < stack.size(); i++) {
			StackEntry entry = stack.get(i);
			if (entry instanceof ElementEntry) {
				ElementEntry elem = (ElementEntry) entry;
				AttributesImpl attrs = adjustAttributes(elementIndex, elem.attributes);
				emitStart(elem.namespaceUri, elem.localName, elem.qName, attrs);
				elementIndex++;
			} else {
				PrefixMappingEntry mapping = (PrefixMappingEntry) entry;
				emitStartPrefixMapping(mapping.prefix, mapping.uri);
			}
		}
		// The innermost pending changebar start is emitted again as an empty synthetic marker, so
		// the changebar continues after the restart.
		if (!this.changebarStack.isEmpty() ) {
			ElementEntry changebarEl = (ElementEntry) this.changebarStack.remove(this.changebarStack.size() - 1);
			if(addSynthetic && changebarEl.attributes.getIndex("http://www.w3.org/1998/CSS", "synthetic") == -1) {
			changebarEl.attributes.addAttribute("http://www.w3.org/1998/CSS", "synthetic", "css:synthetic", "CDATA", "true");
			}
			emitStart(changebarEl.namespaceUri, changebarEl.localName, changebarEl.qName, changebarEl.attributes);
			// The push and pop go through trackChangebar, which sets changebarOpen again.
			pushElement(changebarEl);
			emitEnd(changebarEl.namespaceUri, changebarEl.localName, changebarEl.qName);
			popElement();
			
			if(this.changebarStack.isEmpty()) {
				this.changebarOpen = false;
			}
		}
		log.debug("-------"); //$NON-NLS-1$
	}

	public void emitStartPrefixMapping(String prefix, String uri) throws SAXException {
		super.startPrefixMapping(prefix, uri);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		stack.add(new PrefixMappingEntry(prefix, uri));
		super.startPrefixMapping(prefix, uri);
	}

	/**
	 * Adjust the current attributes and inject the adjusted attributes instead of
	 * the original ones when re-opening elements.
	 * 
	 * @param elementIndex 0 for the initially registered element upon which this
	 *                     filter was triggered. Larger numbers for other parent
	 *                     elements.
	 * @param attributes   The attributes of the current element.
	 * 
	 * @return The attributes to inject when re-opening elements.
	 */
	protected AttributesImpl adjustAttributes(int elementIndex, AttributesImpl attributes) {
		AttributesImpl result = copyWithoutIds(attributes);
		// An existing css:synthetic value is kept. Otherwise the element is marked true so later
		// filters can recognise it as a continuation.
		if(addSynthetic && result.getIndex("http://www.w3.org/1998/CSS", "synthetic") == -1) {
			result.addAttribute("http://www.w3.org/1998/CSS", "synthetic", "css:synthetic", "CDATA", "true");
		}
		return result;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// The "css" prefix is recorded as the first stack entry, so every restart declares it
		// again before any element.
		startPrefixMapping("css", "http://www.w3.org/1998/CSS");
	}

	/**
	 * Push an element to the stack.
	 * 
	 * @param elem The element.
	 */
	protected void pushElement(ElementEntry elem) {
		stack.add(elem);
		// Prefix mappings can sit above the top element, so the element's position is stored apart
		// from stack.size().
		topElementIndex = stack.size() - 1;
		this.trackChangebar(elem);
	}

	private void trackChangebar(ElementEntry elem) {
		if(elem.startsChangebar) {
			changebarStack.add(elem);
			changebarOpen = true;
		}
		// A changebar end element closes the innermost start that is still pending.
		if(changebarOpen && elem.endsChangebar && !changebarStack.isEmpty()) {
			changebarStack.remove(changebarStack.size() - 1);
			if(changebarStack.isEmpty()) {
				changebarOpen = false;
			}
		}
		
	}

	/**
	 * Pop the top element from the stack.
	 * 
	 * @return The removed element.
	 */
	protected ElementEntry popElement() {
		// Only the top element is removed. Prefix mappings pushed after it stay on the stack until
		// endPrefixMapping removes them.
		ElementEntry elem = (ElementEntry) stack.remove(topElementIndex);
		topElementIndex = findLastElementIndex();
		return elem;
	}

	/**
	 * Returns the current element or null if the stack is empty.
	 * 
	 * @return The element or null if the stack is empty.
	 */
	protected ElementEntry currentElement() {
		ElementEntry elem = null;
		if (topElementIndex != -1) {
			elem = (ElementEntry) stack.get(topElementIndex);
		}
		return elem;
	}

	/**
	 * States if we have any element (not just namespace) on the stack.
	 * 
	 * @return true if we have any element on the stack.
	 */
	protected boolean hasElement() {
		return topElementIndex != -1;
	}

	/**
	 * Retrieves the stack index corresponding to the last element on stack.
	 * 
	 * @return The index corresponding to the last element on stack or -1
	 */
	private int findLastElementIndex() {
		int foundIndex = -1;
		// Index 0 is never checked, because it holds the "css" prefix mapping from startDocument.
		for (int i = stack.size() - 1; i > 0; i--) {
			if (stack.get(i) instanceof ElementEntry) {
				foundIndex = i;
				break;
			}
		}
		return foundIndex;
	}
	
	
	protected void ensureChangebarStart() throws SAXException {
		// A changebar end without a matching start gets a synthetic start marker first, so the
		// changebar output stays paired.
		if(!changebarOpen) {
			log.warn(
					"An orphan -oxy-changebar-end has been found, the changebars may not mark the content correctly. "
							+ "This usually happens when the -oxy-changebar-end element is positioned after the end tag of the element where the changebar applies "
							+ "or when the -oxy-changebar-start element is positioned before the root element of the document.");
			
			AttributesImpl attributesImpl = new AttributesImpl();
			attributesImpl.addAttribute("http://www.w3.org/1998/CSS", "display", "css:display", "CDATA", "-oxy-changebar-start");
			attributesImpl.addAttribute("http://www.w3.org/1998/CSS", "synthetic", "css:synthetic", "CDATA", "true");
			ElementEntry changebarElementEntry = new ElementEntry("http://www.w3.org/1998/CSS", "before", "css:before", attributesImpl);
			changebarElementEntry.startsChangebar = true;
			emitStart(changebarElementEntry.namespaceUri, changebarElementEntry.localName, changebarElementEntry.qName, changebarElementEntry.attributes);
			pushElement(changebarElementEntry);
			emitEnd(changebarElementEntry.namespaceUri, changebarElementEntry.localName, changebarElementEntry.qName);
			popElement();
			this.changebarOpen = true;
		}
	}

	/**
	 * All the types that may be found in the open elements stack.
	 * 
	 * To use: <code>instanceof</code>.
	 */
	protected interface StackEntry {
	}

	/**
	 * Represents an open element.
	 * 
	 *
	 */
	protected static class ElementEntry implements StackEntry {
		/**
		 * The element attributes.
		 */
		protected final AttributesImpl attributes;

		/**
		 * The element local name.
		 */
		protected final String localName;

		/**
		 * The element namespace URI.
		 */
		protected final String namespaceUri;

		/**
		 * The element fully qualified QName.
		 */
		protected final String qName;

		/**
		 * General flag to indicate if we should treat the element as a column
		 * spanning.
		 */
		protected boolean columnSpanAll;

		/**
		 * States if we are in a table.
		 */
		protected boolean inTable;
		
		protected boolean startsChangebar;
		
		protected boolean endsChangebar;

		/**
		 * The page name.
		 */
		protected String pageName;

		/**
		 * Creates a new entry with the URI, localName, qName and a defensive copy of
		 * the attributes.
		 * 
		 * @param uri        The element URI.
		 * @param localName  The element local name.
		 * @param qName      The element QName.
		 * @param attributes The element attributes.
		 */
		protected ElementEntry(String uri, String localName, String qName, Attributes attributes) {
			this.namespaceUri = uri;
			this.localName = localName;
			this.qName = qName;
			this.attributes = new AttributesImpl(attributes);
		}

		@Override
		public String toString() {
			return localName;
		}
	}

	/**
	 * Represents a prefix mapping that was open.
	 *
	 */
	protected static class PrefixMappingEntry implements StackEntry {
		/**
		 * The prefix.
		 */
		private String prefix;

		/**
		 * The namespace URI.
		 */
		private String uri;

		/**
		 * Creates a new prefix entry.
		 * 
		 * @param prefix The prefix.
		 * @param uri    The namespace URI.
		 */
		public PrefixMappingEntry(String prefix, String uri) {
			this.prefix = prefix;
			this.uri = uri;
		}

		@Override
		public String toString() {
			return "xmlns:" + prefix + "=" + uri;
		}
	}
}
