package com.valtevik.chemistry.fop.filter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A filter that buffers page sequences and discards those that have no real
 * content in them.
 *
 */
public class PageSequenceBuffer extends XMLFilterImpl {
	/**
	 * LOgger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(PageSequenceBuffer.class);

	/**
	 * A buffer to hold a page sequence events until the page sequence has been
	 * verified as having real content in it (is not blank).
	 */
	private List<BufferedEvent> buffer;

	/**
	 * States if the page sequence events are being buffered.
	 */
	private boolean buffering;

	/**
	 * The current page sequence depth.
	 */
	private int depth = 0;

	/**
	 * Constructor.
	 * 
	 * @param parent The parent XML reader.
	 */
	public PageSequenceBuffer(XMLReader parent) {
		super(parent);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (buffering) {
			// A null attribute set marks an end event inside the buffer, and flushBuffer relies on
			// this to tell ends from starts.
			buffer.add(new BufferedEvent(uri, localName, qName, null));
			depth--;
			// The sequence closed with only empty or synthetic children, so all its buffered
			// events are dropped and nothing is emitted.
			if (depth == 0) {
				log.debug("Discarding page sequence. No real content found in it.");
				buffer = null;
				buffering = false;
			}
		} else {
			emitEnd(uri, localName, qName);
		}
	}

	/**
	 * Flush the buffer to the underlying content handler.
	 * 
	 * @throws SAXException If it fails to write the buffered events.
	 */
	private void flushBuffer() throws SAXException {
		for (int i = 0; i < buffer.size(); i++) {
			BufferedEvent event = buffer.get(i);
			// Start events always have attributes, because BufferedEvent copies them, so only end
			// events are null here.
			if (event.attributes != null) {
				emitStart(event.uri, event.localName, event.qName, event.attributes);
			} else {
				emitEnd(event.uri, event.localName, event.qName);
			}
		}
	}

	/**
	 * Emits an end tag event.
	 * 
	 * @param uri       The tag namespace URI.
	 * @param localName The tag local name.
	 * @param qName     The tag fully-qualified name.
	 * 
	 * @throws SAXException If it fails to emit the tag close event.
	 */
	private void emitEnd(String uri, String localName, String qName) throws SAXException {
		log.debug("<< //{}>>", qName); //$NON-NLS-1$
		super.endElement(uri, localName, qName);
	}

	/**
	 * Emits a start tag event.
	 * 
	 * @param uri        The tag namespace URI.
	 * @param localName  The tag local name.
	 * @param qName      The tag fully-qualified name.
	 * @param attributes The tag attributes.
	 * 
	 * @throws SAXException If it fails to emit the tag open event.
	 */
	private void emitStart(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if ("page-sequence".equals(localName) && "http://www.w3.org/1998/CSS".equals(uri)) { //$NON-NLS-1$
			// Each css:page-sequence start discards any buffer that is still pending and begins a
			// new one at depth 1.
			depth = 1;
			log.debug("Start recording"); //$NON-NLS-1$
			buffer = new ArrayList<>();
			buffering = true;
			buffer.add(new BufferedEvent(uri, localName, qName, atts));
		} else if (buffering) {
			buffer.add(new BufferedEvent(uri, localName, qName, atts));
			depth++;
			// Any child without css:synthetic counts as real content. It flushes the whole
			// buffered prefix, and later events pass straight through.
			if (atts.getValue("http://www.w3.org/1998/CSS", "synthetic") == null) {
				flush();
			}
		} else {
			emitStart(uri, localName, qName, atts);
		}
	}

	/**
	 * Flush the events and deactivate the buffering.
	 * 
	 * @throws SAXException If it fails to write the events.
	 */
	private void flush() throws SAXException {
		flushBuffer();
		buffer = null;
		buffering = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (buffering) {
			// Whitespace-only text does not make a sequence non-empty and is dropped while
			// buffering. Other text flushes the buffer first so event order is kept.
			boolean isWS = isWhitespaceOnly(ch, start, length);
			if (!isWS) {
				log.debug("Flusing because of non-ws text."); //$NON-NLS-1$
				flush();
				super.characters(ch, start, length);
			} else {
				log.debug("Ignoring WS "); //$NON-NLS-1$
			}
		} else {
			super.characters(ch, start, length);
		}
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
	}

	/**
	 * Tests to see if a piece of text only contains whitespace.
	 *
	 * @param ch     The buffer to test
	 * @param start  The start offset
	 * @param length The length of the text
	 * @return true if there's only whitespace present
	 */
	private static boolean isWhitespaceOnly(char[] ch, int start, int length) {
		boolean result = true;
		int end = start + length;
		for (int i = start; i < end; i++) {
			if (Character.isWhitespace(ch[i]) == false) {
				result = false;
				break;
			}
		}
		return result;
	}

	private static class BufferedEvent {
		private Attributes attributes;
		private String localName;
		private String uri;
		private String qName;

		private BufferedEvent(String uri, String localName, String qName, Attributes atts) {
			this.uri = uri;
			this.localName = localName;
			this.qName = qName;
			// The attributes are copied because a SAX parser may reuse the Attributes object after
			// the callback returns.
			attributes = atts == null ? null : new AttributesImpl(atts);
		}
	}
}
