package ro.dalvetec.textsearch;

/**
 * Thrown when the JSON facets configuration file is missing.
 */
public class FacetsConfigurationFileNotFoundException extends Exception {

  /**
   * Exceptions are Serializable; the fixed UID keeps the serialized form stable across builds.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * 
   * @param message The message.
   */
  public FacetsConfigurationFileNotFoundException(String message) {
    super(message);
  }
}
