package ro.dalvetec.license.client;

/**
 * A license client error with a message.
 */
public class LicenseClientException extends Exception {

  /**
   * Constructor
   *
   * @param message The exception message.
   */
  public LicenseClientException(String message) {
    // Carries a message only; no cause is chained.
    super(message);
  }
}
