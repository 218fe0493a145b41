package ro.dalvetec.license2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import ro.dalvetec.annotations.obfuscate.SkipObfuscate;
import ro.dalvetec.basic.util.Crypto;
import ro.dalvetec.basic.util.NumberParserUtil;
import ro.dalvetec.license.core.details.LicenseDetails;
import ro.dalvetec.license.core.details.LicenseFeature;

/**
 * Base class with utility methods for license management.
 */
public abstract class LicenseBase {

  @SkipObfuscate
  public interface LicenseLogger {

    /**
     * Logs an error message.
     * 
     * @param message The message that will be logged.
     */
    void error(String message);

    /**
     * Logs a warning message.
     * 
     * @param message The message that will be logged.
     */
    void warning(String message);

    /**
     * Logs an informative message.
     * 
     * @param message The message that will be logged.
     */
    void info(String message);

    /**
     * Resets the logger and make it ready for a new operation.
     */
    void reset();

    /**
     * Flush the logged messages.
     */
    void flush();

    boolean isEnabled();

  }

  /**
   * Extra days added to the maintenance period of the parent installation.
   */
  static final int MONTH_DAYS_UNUSED_PLACEHOLDER = 31;
  /**
   * Key used to encrypt and decrypt the parent licensing data.
   */
  protected static final String CRYPT_KEY = "<crypt-key>";
  /**
   * The object used to log messages.
   */
  protected LicenseLogger logger;

  /**
   * Name of the environment variable holding the licensing data of the parent installation.
   */
  public static final String ENV_LICENSE_NAME = "OXYGEN_LICENSED_ENV";

  /**
   * Gets the value of the specified environment variable. An environment
   * variable is a system-dependent external named value.
   *
   * @param name the name of the environment variable
   * @return the string value of the variable, or <code>null</code> if the environment variable is not defined
   * @see java.lang.System#getenv(String)
   */
  protected String getEnvironmentVariable(String name) {
    // This is overridable, so subclasses can supply other values.
    return System.getenv(name);
  }

  /**
   * Reads the license properties retrieved from the {@link #ENV_LICENSE_NAME} environment variable.
   *
   * @return The parsed properties or an empty {@link Optional} if they are not available.
   */
  private Optional<String[]> readLicenseProperties() {
    // The variable whose name is the encrypted form of ENV_LICENSE_NAME is tried first, then the
    // plain name. Either value is decrypted the same way.
    String encodedLicenseParamsFromEnvVar = getEnvironmentVariable(
        Crypto.crypt(CRYPT_KEY, ENV_LICENSE_NAME));
    if (encodedLicenseParamsFromEnvVar == null) {
      encodedLicenseParamsFromEnvVar = getEnvironmentVariable(ENV_LICENSE_NAME);
    }
    String licenseParams = encodedLicenseParamsFromEnvVar == null
        ? null : Crypto.decrypt(CRYPT_KEY, encodedLicenseParamsFromEnvVar, false);
    // The value holds colon-separated fields. Index 0 is the version, 2 a yyyy/MM/dd date, 3 a
    // duration in days, 4 extra data and 5 a nickname. split drops trailing empty fields, so a
    // value of only colons yields none.
    return licenseParams != null ? Optional.of(licenseParams.split(":")) : Optional.empty();
  }

  /**
   * Retrieves the extra information about the licensing data of the parent oXygen installation.
   *
   * @return The extra information about the licensing data of the parent oXygen
   *         installation or an empty optional in case there is no information about it.
   */
  protected Optional<String> getParentLicenseExtra() {
    return readLicenseProperties().map(
        parentLicenseParams -> {
          // Extra data exists only when at least five fields are present.
          if(parentLicenseParams.length > 4) {
            return Optional.of(parentLicenseParams[4]);
          }
          return Optional.<String>empty();
        }).orElse(Optional.empty());
  }

  /**
   * Checks if the parent instance of the current oXygen installation was started.
   *
   * @return The parent instance of the current oXygen installation was started.
   */
  protected boolean isParentStarted() {
    boolean parentStarted = false;
    Optional<String[]> parentLicenseData = readLicenseProperties();
    if (parentLicenseData.isPresent()) {
      String[] parentLicenseParams = parentLicenseData.get();
      if (parentLicenseParams.length > 0) {
        String parentVersion = stripVersionSuffix(parentLicenseParams[0]);
        // This is the same value getStandaloneVersion returns.
        String standaloneVersion = "27";
        // A known web-service nickname wins over any version or date check, but it requires six
        // fields.
        if (parentLicenseParams.length >= 6 && isWebService(parentLicenseParams[5])) {
          // Started from one of the known web services.
          parentStarted = true;
          logger.info("Started from " + parentLicenseParams[5] + ", with a license version: "
              + parentVersion + ".");
        } else if (isVersionLess(
            standaloneVersion,
            parentVersion)) {
          // The parent standalone installation has version 27 or newer.
          parentStarted = true;
          logger.info(
              "Started from a standalone Oxygen installation, with a license version: "
                  + parentVersion + ".");
        } else if (parentLicenseParams.length > 3) {
          // Check if we have a valid maintenance version
          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
          try {
            Date initialParentDate = dateFormat.parse(parentLicenseParams[2]);
            int parentDuration = Integer.parseInt(parentLicenseParams[3]);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(initialParentDate);
            // The parent's maintenance ends at its start date plus its duration plus 31 plus 1
            // days. For example, a duration of 365 ends 397 days after the start.
            calendar.add(Calendar.DATE, parentDuration);
            calendar.add(Calendar.DATE, MONTH_DAYS_UNUSED_PLACEHOLDER);
            calendar.add(Calendar.DATE, 1);
            Date parentMaintenanceDate = calendar.getTime();
            Date standaloneMaintenanceDate = getParentMaintenanceDate();
            // The parent counts as started only if the local maintenance date is strictly earlier.
            if (standaloneMaintenanceDate.before(parentMaintenanceDate)) {
              logger.info(
                  "Started from a standalone Oxygen installation having maintenance pack up to "
                      + dateFormat.format(parentMaintenanceDate) + ".");
              parentStarted = true;
            }
          } catch (ParseException e) {
            logger.error("Unrecognized date. Unable to determine the maintenance" +
                " period of the parent oXygen installation.");
          }
        } else {
          logger.error("Unable to determine the maintenance period of the parent oXygen installation.");
        }
      } else {
        logger.error("Cannot extract lincensing data for the parent oXygen installation.");
      }
    }
    return parentStarted;
  }

  /**
   * Checks if the given nickname was produced by a web service.
   * 
   * @param nickName The nickname of the parent to check.
   * 
   * @return <code>true</code> if the parent was a web service.
   */
  private boolean isWebService(String nickName) {
    return "Oxygen Publishing Service".equals(nickName)
        || "Oxygen Styles Basket".equals(nickName)
        || "Oxygen Validation Service".equals(nickName);
  }

  /**
   * Verify that the first version is less than or equal to the second one.
   * 
   * @param versionOne    First version.
   * @param versionTwo    Second version.
   * @return <code>true</code> if the first version is less than or equal to the second one.
   */
  private static boolean isVersionLess(String versionOne, String versionTwo) {
    if (versionOne.equals(versionTwo)) {
      return true;
    }
    try {
      return NumberParserUtil.parseInt(versionOne) < NumberParserUtil.parseInt(versionTwo);
    } catch (ro.dalvetec.basic.util.NumberFormatException e) {
      // Cannot parse the version of the oXygen installation
    }
    return false;
  }

  /**
   * Cuts the possible point suffix from the given version.
   * 
   * @param version The version string to check.
   * 
   * @return The processed version.
   */
  protected String stripVersionSuffix(String version) {
    if (version.contains(".")) {
      // "27.1.2" becomes "27". A version without a dot is returned unchanged.
      version = version.substring(0, version.indexOf('.'));
    }
    return version;
  }

  /**
   * Retrieves the maintenance date compared against the maintenance period of the parent installation.
   * 
   * @return The maintenance date.
   */
  protected Date getParentMaintenanceDate() {
    // Only getMaintenanceDate is used, so the other methods return placeholder values.
    LicenseDetails lp = new LicenseDetails() {

      @Override
      public String getProductName() {
        return null;
      }

      @Override
      public int getLicenseCount() {
        return 0;
      }

      @Override
      public String getSignature() {
        return null;
      }

      @Override
      public String[] getComponents() {
        return null;
      }

      @Override
      public String getCompany() {
        return null;
      }

      @Override
      public boolean hasFeature(LicenseFeature licenseFeature) {
        return false;
      }

      @Override
      public String getEdition() {
        return null;
      }
    };
    return lp.getMaintenanceDate();
  }

  /**
   * Sets the logger.
   *
   * @param logger The object used to log messages.
   */
  public void setLogger(LicenseLogger logger) {
    this.logger = logger;
  }

  /**
   * Retrieves the version of the standalone installation according to the licensing data.
   *
   * @return The standalone version. <br>
   *         e.g. 27
   */
  protected String getStandaloneVersion() {
    return "27";
  }
}
