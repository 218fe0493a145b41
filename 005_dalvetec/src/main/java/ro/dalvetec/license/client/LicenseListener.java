package ro.dalvetec.license.client;

/**
 * licenseChanged has an empty default, so implementers must supply only the two removal callbacks.
 */
public interface LicenseListener {

  /**
   * The floating license was taken back from this local host by the license server.
   *
   * @param lock True if this was a locked floating license.
   * @param license The license that was cancelled by server.
   */
  void licenseCancelledByServer(boolean lock, String license);

  /**
   * The floating license was removed from this local host by the user.
   */
  void licenseRemovedByUser();

  /**
   * Callback when a new license has been acquired.
   *
   * @param license The acquired license key.
   */
  default void licenseChanged(String license) {}
}
