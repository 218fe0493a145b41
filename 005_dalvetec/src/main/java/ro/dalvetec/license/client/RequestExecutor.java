/*
 * Sends lock and unlock requests through a LineTransport and turns each reply into a success flag.
 * A reply that is neither success nor null is stored as lastError, with the failure marker
 * removed. lastError is only replaced by a later failure reply or cleared by clearLastError.
 */
package ro.dalvetec.license.client;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends lock and unlock requests and keeps the last error reported by the server.
 */
public class RequestExecutor implements LicenseContext {

  private static final Logger logger = LoggerFactory.getLogger(RequestExecutor.class);

  private final LineTransport transport;
  /**
   * Keeps its value across successful calls and I/O errors.
   */
  private String lastError;

  /**
   * @param transport An i/o wrapper.
   */
  public RequestExecutor(LineTransport transport) {
    this.transport = transport;
  }

  public String getLastError() {
    return lastError;
  }

  public void clearLastError() {
    lastError = null;
  }

  /**
   * Example: a reply of "LIC_LOCK_FAILED no seats" sets lastError to "no seats" and returns false.
   * An IOException also returns false but leaves lastError as it was.
   */
  public boolean lock(final String request) {
    boolean lockSuccess = false;
    String lockRes = null;
    try {
      lockRes = transport.exchange(request);
      logger.debug("Lock response: {} - {}", lockRes, request);
      if (LOCK_SUCCESS_MESSAGE.equals(lockRes)) {
        lockSuccess = true;
      } else if(lockRes != null){
        lastError = lockRes.replace(LOCK_FAILED_MESSAGE, "").trim();
      }
    } catch (IOException er) {
      logger.debug(er.getMessage(), er);
    }
    return lockSuccess;
  }

  public boolean unlock(final String request) {
    boolean unlockSuccess = false;
    String unlockRes = null;
    try {
      unlockRes = transport.exchange(request);
      logger.debug("Unlock response: {} - {}", unlockRes, request);
      if (UNLOCK_SUCCESS_MESSAGE.equals(unlockRes)) {
        unlockSuccess = true;
      } else if (unlockRes != null) {
        lastError = unlockRes.replace(UNLOCK_FAILED_MESSAGE, "").trim();
      }
    } catch (IOException er) {
      logger.debug(er.getMessage(), er);
    }
    return unlockSuccess;
  }

  /**
   * A text line request/response management.
   */
  public interface LineTransport {
    /**
     * Sends one message and returns the single reply line.
     */
    String exchange(String message) throws IOException;
  }
}
