package ro.dalvetec.textsearch;

/**
 * Thrown when the facet taxonomy index is missing.
 */
public class TaxonomyIndexNotFoundException extends Exception {

  /**
   * Checked exception, so callers must handle a missing taxonomy.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * 
   * @param message The message.
   */
  public TaxonomyIndexNotFoundException(String message) {
    super(message);
  }
}
