package ro.dalvetec.license.signature;

/**
 * The signature text of a licence.
 */
public class LicenseSignature {

  /**
   * The signature text.
   */
  private final String text;

  /**
   * Constructor.
   *
   * @param text The signature text.
   */
  public LicenseSignature(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    // The only way to read the text back. It is null if null was given.
    return text;
  }
}
