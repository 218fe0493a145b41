package ro.dalvetec.license.client;

import java.io.IOException;

/**
 * Switches between a primary and a backup license server.
 */
public class FailoverLicenseClient implements LicenseClient {

  private final PrimaryLicenseClient primary;
  private final ServerLicenseClient backup;

  /**
   * Names the server tried last by requestLicense; starts as MASTER.
   */
  private ServerRole currentRole = ServerRole.MASTER;

  /**
   * Constructor.
   * @param primary The primary server.
   * @param backup The redundancy server.
   */
  public FailoverLicenseClient(PrimaryLicenseClient primary, ServerLicenseClient backup) {
    this.primary = primary;
    this.backup = backup;
  }

  /**
   * Release the given license from both master and backup server.
   */
  @Override
  public void release(String productName) {
    // Primary first, then backup. An unchecked exception from the primary means the backup is
    // never released.
    primary.release(productName);
    backup.release(productName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void releaseWithOptions(String productName, boolean invalidated, boolean canRequestNow) {
    primary.releaseWithOptions(productName, invalidated, canRequestNow);
    backup.releaseWithOptions(productName, invalidated, canRequestNow);
  }

  /**
   * Request a license from master and, if the master cannot be reached, from backup.
   */
  @SuppressWarnings("resource")
  @Override
  public String requestLicense(String productName) throws LicenseException, IOException {
    // Only an IOException from the primary falls back to the backup. A LicenseException, including
    // the redundancy rejection, propagates without trying the backup. The role is set before each
    // attempt, so it stays BACKUP even if the backup also fails.
    String license = null;
    try {
      currentRole = ServerRole.MASTER;
      license = primary.requestLicense(productName);
    } catch (IOException e) {
      currentRole = ServerRole.BACKUP;
      license = backup.requestLicense(productName);
    }
    return license;
  }

  @Override
  public void setListener(LicenseListener listener) {
    primary.setListener(listener);
    backup.setListener(listener);
  }

  public ServerRole getCurrentRole() {
    return currentRole;
  }

  @Override
  public boolean isAvailable() {
    return false;
  }

  /**
   * Lock is not relevant for redundancy server.
   */
  @Override
  @SuppressWarnings("RedundantThrows")
  public boolean lock() {
    throw new UnsupportedOperationException("Lock floating license unsupported!", null);
  }

  /**
   * Unlock is not relevant for redundancy server.
   */
  @SuppressWarnings("RedundantThrows")
  @Override
  public boolean unlock() {
    throw new UnsupportedOperationException("Unlock floating license unsupported!", null);
  }

  /**
   * Status is not available for redundancy server.
   */
  @Override
  public final String getStatus() {
    return null;
  }
}
