package ro.dalvetec.license.client;

import java.io.IOException;

/**
 * Interface implemented by a License Client. 
 *
 */
public interface LicenseClient {

  /**
   * Set a listener for license events.
   * @param listener The listener.
   */
  void setListener(LicenseListener listener);
  
  /**
   * Check if the license client is available.
   * @return <code>true</code> if the license client is available.
   */
  boolean isAvailable();
  
  /**
   * Lock the license.
   * @return <code>true</code> if the operation was successful.
   */
  boolean lock();
  
  /**
   * Unlock the license.
   * @return <code>true</code> if the operation was successful.
   */
  boolean unlock();
  
  /**
   * Get error status, in case of any.
   * @return The error status.
   */
  String getStatus();
  
  /**
   * Release a license.
   * @param productName Product name.
   */
  void release(String productName);

  /**
   * Release the license.
   * @param productName   The product name.
   * @param invalidated   <code>true</code> If the license is invalidated.
   * @param canRequestNow <code>true</code> If the server license client can be used immediately.
   */
  void releaseWithOptions(String productName, boolean invalidated, boolean canRequestNow);
  
  /**
   * Request a license from the license client.
   * @param productName The product name.
   * @return The license.
   * @throws LicenseException If the client can not find a license for the specified product.
   * @throws IOException When something happen during communication.
   */
  String requestLicense(String productName) throws LicenseException, IOException;
}
