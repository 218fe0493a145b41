package com.valtevik.chemistry.fop;

/**
 * Maps CSS property names to the names written in the pages fragment.
 */
public class PropertyNameMapper {
	
	private PropertyNameMapper() {
		// Not called.
	}
	
	/**
	 * The link aliases map to "link" and text-decoration-line maps to "text-decoration". Any other
	 * name with a leading dash loses only that dash, so "-oxy-foo" becomes "oxy-foo". The name
	 * must not be null.
	 */
	public static String mapPropertyName(String propertyName) {
    if("-oxy-link".equals(propertyName)) {
      propertyName = "link";
    } else if("link-url".equals(propertyName)) {
      propertyName = "link";
    } else if("text-decoration-line".equals(propertyName)) {
      propertyName = "text-decoration";
    } else if(propertyName.startsWith("-")) {
      propertyName = propertyName.substring(1);
    }
    return propertyName;
  }

}
