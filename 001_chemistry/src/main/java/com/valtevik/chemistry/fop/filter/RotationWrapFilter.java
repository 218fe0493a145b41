/*
 * Opens a reference-orientation-container just inside each table-cell element that carries
 * transform-rotation, so the wrapper is the cell's first child rather than its parent. The angle
 * is mapped through RotationAngles, and unlike the block wrapper the rotation attribute is left on
 * the cell. A stack with one boolean per open element lets endElement close the wrapper before the
 * cell's end tag.
 */
package com.valtevik.chemistry.fop.filter;

import com.valtevik.chemistry.fop.CssKeywords;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * 
 * A filter that detects table rotation cells and wraps them in a rotation
 * container.
 *
 */
public class RotationWrapFilter extends XMLFilterImpl {
	/**
	 * States for each open element if a rotation container was opened inside it.
	 */
	private Deque<Boolean> wrapStack = new ArrayDeque<>();

	/**
	 * Constructor.
	 * 
	 * @param parent The parent XML reader.
	 */
	public RotationWrapFilter(XMLReader parent) {
		super(parent);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		boolean wrapped = false;
		// The cell's start tag is forwarded first so the container opened below becomes its child.
		super.startElement(uri, localName, qName, atts);
		String display = atts.getValue("http://www.w3.org/1998/CSS", "display");
		if (CssKeywords.TABLE_CELL.equals(display)) {
			int index = atts.getIndex("http://www.w3.org/1998/CSS", "transform-rotation");
			if (index != -1) {
				AttributesImpl orientedAtts = new AttributesImpl();
				// E.g. "-90" maps to "90"; any unsupported angle falls back to "0".
				orientedAtts.addAttribute("", "reference-orientation", "reference-orientation", "CDATA",
						RotationAngles.normalizeRotation(atts.getValue(index)));
				super.startElement("http://www.w3.org/1998/CSS", "reference-orientation-container",
						"css:reference-orientation-container", orientedAtts);
				wrapped = true;
			}
		}
		// Pushed for every element, including non-cells, so each endElement pop matches its own
		// start.
		wrapStack.push(wrapped);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Closing the wrapper before the cell's end tag keeps the output nesting well-formed.
		if (Boolean.TRUE.equals(wrapStack.pop())) {
			super.endElement("http://www.w3.org/1998/CSS", "reference-orientation-container",
					"css:reference-orientation-container");
		}
		super.endElement(uri, localName, qName);
	}
}
