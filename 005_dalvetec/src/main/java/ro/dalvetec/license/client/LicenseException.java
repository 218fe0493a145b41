package ro.dalvetec.license.client;

/**
 * An exception thrown if a valid license is not provided by
 * the configured server.
 */
public class LicenseException extends Exception {
  /**
   * Carries a message only; no cause is chained.
   */
  public LicenseException(String message) {
    super(message);
  }
}
