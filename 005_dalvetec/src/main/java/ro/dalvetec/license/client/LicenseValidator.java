package ro.dalvetec.license.client;

import java.io.IOException;

import ro.dalvetec.license.parse.LicenseParser;
import ro.dalvetec.license2.License;
import ro.dalvetec.license2.LicenseParseException;

/**
 * Checks a licence text sent by a licence server.
 */
final class LicenseValidator {

  /**
   * Private constructor.
   */
  private LicenseValidator() {
  }

  /**
   * Checks a licence text. The licence is read and its signature checked; one that cannot be
   * verified is refused, and none can be verified in this build.
   *
   * @param licenseText The licence text.
   * @return <code>true</code> if the licence is valid.
   * @throws IOException If the text cannot be read.
   * @throws LicenseParseException If the licence cannot be read or is refused.
   */
  static boolean validate(String licenseText) throws IOException, LicenseParseException {
    // A missing text is a plain refusal, given without an exception.
    if (licenseText == null) {
      return false;
    }
    // Kept only for its checks: a text that is read reaches the licence check, which throws for
    // every licence.
    new License(LicenseParser.parse(licenseText));
    // Reading the licence checks its signature; with no key to verify it, nothing is valid.
    return false;
  }
}
