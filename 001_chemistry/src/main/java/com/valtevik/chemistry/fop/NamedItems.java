package com.valtevik.chemistry.fop;

/**
 * Provides the URIs of the user stylesheets, imported by the CSS of the embedded SVG images.
 */
public interface NamedItems {
  /**
   * @return The stylesheet URIs, or <code>null</code>.
   */
  String[] getNames();
}
