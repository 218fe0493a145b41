package com.valtevik.chemistry.fop;

/**
 * Utility class with the constants of the namespaces.
 *
 */
public final class Namespaces {

  /**
   * The namespace of CSS.
   */
  public static final String CSS_NAMESPACE = "http://www.w3.org/1998/CSS";
  
  /**
   * The CSS namespace prefix.
   */
  public static final String CSS_PREFIX = "css";
  
  /**
   * The SVG namespace.
   */
  public static final String SVG_NAMESPACE = "http://www.w3.org/2000/svg";
  
  /**
   * The MathML namespace.
   */
  public static final String MATHML_NAMESPACE = "http://www.w3.org/1998/Math/MathML";
  
  /**
   * Private constructor.
   */
  private Namespaces() {
    // Thrown even for reflective instantiation, so the class stays constants-only.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
