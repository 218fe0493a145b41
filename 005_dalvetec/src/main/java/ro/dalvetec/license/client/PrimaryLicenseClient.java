package ro.dalvetec.license.client;

import java.io.IOException;

/**
 * License client for the main server.
 * It rejects redundancy licenses, which can only be used on a backup server.
 */
public class PrimaryLicenseClient extends ServerLicenseClient {

  /**
   * One checker per client. It remembers the last accepted license, so an identical repeat is not
   * parsed again.
   */
  private final RedundancyChecker redundancyChecker = new RedundancyChecker();

  /**
   * Constructor.
   *
   * @param url The url of the license server.
   * @param user Basic authentication user.
   * @param pass Basic authentication password.
   * @param lockStorage A variation point for locked connections statefulness.
   * @param connectionFactory A variation point for connection establishment.
   * @param licenseMessages A variation point for i18n license error messages.
   * @param enabled False if the client is not in active mode.
   */
  public PrimaryLicenseClient(String url, String user, String pass,
      SessionStore lockStorage, ConnectionFactory connectionFactory,
      LicenseMessages licenseMessages, boolean enabled) {
    super(url, user, pass, lockStorage, connectionFactory, licenseMessages, enabled);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized String requestLicense(String productName) throws LicenseException, IOException {
    // Synchronized so one request's fetch and redundancy check cannot interleave with another's on
    // this client. A redundant license is fetched first and then rejected with LicenseException.
    String forcedLicense = fetchLicense(productName);
    redundancyChecker.ensureNotRedundant(forcedLicense);
    return forcedLicense;
  }

  /**
   * Requests the license from the server.
   */
  String fetchLicense(String productName) throws LicenseException, IOException {
    return super.requestLicense(productName);
  }

}
