/*
 * Wraps each table or block element that carries a CSS transform-rotation attribute in a
 * reference-orientation-container, whose reference-orientation comes from RotationAngles, and
 * strips the rotation attribute from the element itself. A stack holds one boolean per open
 * element recording whether a wrapper was opened, so endElement can close the wrapper right after
 * the element's own end tag; start and end events must therefore be balanced.
 */
package com.valtevik.chemistry.fop.filter;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * 
 * This class wraps tables and blocks rotated using the transform-rotation:*
 * deg CSS property inside rotation containers.
 *
 */
public class RotationContainerFilter extends XMLFilterImpl {
	/**
	 * Pushed for every element in startElement and popped in endElement, so nesting depth matches
	 * the open elements.
	 */
	private Deque<Boolean> wrapStack = new ArrayDeque<>();

	public RotationContainerFilter(XMLReader xmlReader) {
		super(xmlReader);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		boolean wrapped = false;
		String display = attrs.getValue("http://www.w3.org/1998/CSS", "display");
		if ("table".equals(display) || "block".equals(display)) {
			int index = attrs.getIndex("http://www.w3.org/1998/CSS", "transform-rotation");
			if (index != -1) {
				AttributesImpl orientedAtts = new AttributesImpl();
				// The CSS angle is mapped to an FO value, e.g. "90" becomes "270"; an unsupported
				// value yields "0" and a warning.
				orientedAtts.addAttribute("", "reference-orientation", "reference-orientation", "CDATA",
						RotationAngles.normalizeRotation(attrs.getValue(index)));
				super.startElement("http://www.w3.org/1998/CSS", "reference-orientation-container",
						"css:reference-orientation-container", orientedAtts);
				wrapped = true;

				// Works on a copy so the caller's attributes are untouched; the rotation now lives
				// only on the wrapper.
				AttributesImpl copy = new AttributesImpl(attrs);
				copy.removeAttribute(index);
				attrs = copy;
			}
		}
		wrapStack.push(wrapped);
		super.startElement(uri, localName, qName, attrs);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// The wrapper closes after the element, so it encloses the whole element.
		if (Boolean.TRUE.equals(wrapStack.pop())) {
			super.endElement("http://www.w3.org/1998/CSS", "reference-orientation-container",
					"css:reference-orientation-container");
		}
	}
}
