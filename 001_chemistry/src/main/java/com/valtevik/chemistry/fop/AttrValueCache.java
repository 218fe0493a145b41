/*
 * Memoizes escaped attribute values: each distinct raw string is escaped once, and its AttrValue
 * instance is reused on every later lookup.
 */
package com.valtevik.chemistry.fop;

import java.util.HashMap;

import ro.dalvetec.basic.xml.BasicXmlUtil;
import ro.dalvetec.ecss.extensions.api.node.AttrValue;

/**
 * Caches the attribute values created for escaped strings.
 */
public class AttrValueCache {
	private HashMap<String, AttrValue> attrValues;
	
	public AttrValueCache() {
		attrValues = new HashMap<String, AttrValue>();
	}
	
	public AttrValue getAttrValue(String value) {
		// Entries are never removed, so the map grows with each distinct value requested.
		return attrValues.computeIfAbsent(value, key -> new AttrValue(BasicXmlUtil.escapeAttributeValue(value)));
	}
}
