package ro.dalvetec.license.client;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import ro.dalvetec.license2.License;
import ro.dalvetec.license2.LicenseParseException;

/**
 * Checks for the redundancy type of the configured remote license.
 */
public class RedundancyChecker {
  private static final String REDUNDANCY_MESSAGE = "A license server configured with a redundancy "
      + "license can only be used as a backup server.";
  /** The last license received from server, if any */
  private String lastLicense;

  /**
   * Update stored license
   *
   * @param newLic The new license.
   *
   * @return True if it's a redundant license.
   */
  public boolean updateLicense(String newLic) {
    // A license equal to the last accepted one is reported as not redundant without parsing. A
    // redundant license never replaces lastLicense, so it is parsed again on every call.
    if (lastLicense != null && lastLicense.equals(newLic)) {
      return false;
    } else {
      boolean ret = isRedundantLicense(newLic);
      if (!ret) {
        lastLicense = newLic;
      }
      return ret;
    }
  }

  /**
   * Check license type from string format
   *
   * @param licStr The license string to be parsed
   * @return True if it is a redundantCopy of a license.
   */
  private static boolean isRedundantLicense(String licStr) {
    boolean isRedundant = false;
    Properties p = new Properties();
    try {
      // The license text is read as Properties key=value lines.
      p.load(new StringReader(licStr));
      isRedundant = new License(p).isRedundancy();
    } catch (IOException | LicenseParseException e) {
      // An unparsable license is not treated as redundant
    }
    return isRedundant;
  }

  /**
   * Check if a license is not redundant.
   */
  public void ensureNotRedundant(String response) throws LicenseException {
    if (updateLicense(response)) {
      throw new LicenseException(REDUNDANCY_MESSAGE);
    }
  }

}
