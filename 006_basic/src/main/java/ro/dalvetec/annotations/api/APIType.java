package ro.dalvetec.annotations.api;

/**
 * The kinds of API.
 */
public enum APIType {
  /**
   * Used only inside the product.
   */
  INTERNAL
}
