package ro.dalvetec.license2;

import java.util.Properties;

/**
 * Checks the signature of a licence read from its properties. No key or algorithm to verify a
 * signature with is known to this build, so every licence is refused.
 */
final class LicenseChecker {

  /**
   * Private constructor.
   */
  private LicenseChecker() {
  }

  /**
   * Checks a licence.
   *
   * @param props The licence properties.
   * @throws LicenseParseException Always: the licence has no signature, or one that cannot be
   * verified.
   */
  static void check(Properties props) throws LicenseParseException {
    // A missing key and a value of only blanks both count as no signature. Tests match each
    // message word for word.
    if (props.getProperty(License.SGN_KEY, "").trim().isEmpty()) {
      throw new LicenseParseException("The license has no signature");
    }
    // Reached for any signature that is present.
    throw new LicenseParseException("The license signature cannot be verified");
  }
}
