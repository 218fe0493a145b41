package ro.dalvetec.license2;

/**
 * A licence text or licence data that cannot be read or is refused.
 */
public class LicenseParseException extends Exception {

  /**
   * Constructor.
   *
   * @param message The reason.
   */
  public LicenseParseException(String message) {
    // The message is kept as given, and tests compare it exactly.
    super(message);
  }
}
