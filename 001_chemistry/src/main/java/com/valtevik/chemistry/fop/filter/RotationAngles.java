package com.valtevik.chemistry.fop.filter;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The supported rotation angles for a table/block element in FOP.
 *
 */
public class RotationAngles {
	/**
	 * Logger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(RotationAngles.class.getName());
	
	/**
	 * Map of supported angles.
	 */
	private static final Map<String, String> supportedRotations = new TreeMap<>();

	static {
		// Maps the CSS rotation angles to FO reference orientations.
		supportedRotations.put("0", "0");

		// The CSS angle is clockwise and the FO orientation is counter-clockwise, so 90 maps to
		// 270 and -90 maps to 90.
		supportedRotations.put("90", "270");
		supportedRotations.put("180", "180");
		supportedRotations.put("270", "90");

		supportedRotations.put("-90", "90");
		supportedRotations.put("-180", "180");
		supportedRotations.put("-270", "270");
	}
	
	public static final String normalizeRotation(String rotation) {
		String result = supportedRotations.get(rotation);
		// Any unlisted value, such as "45", "90deg" or null, falls back to "0" with a warning, so
		// the result is never null.
		if (result == null) {
			result = supportedRotations.get("0");
			
			log.warn("Unsupported rotation angle: '{}'. Supporting only: {}", rotation, supportedRotations.keySet());
		}
		return result;
	}
}
