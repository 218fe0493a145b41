package ro.dalvetec.license.client;

/**
 * Messages and keys of the license server protocol.
 */
public interface LicenseContext {

  /** The name of the parameter where the server URL is saved */
  public static final String SERVER_URL_KEY = "serverURL";
  /** The license request message */
  static final String REQUEST_MESSAGE = "LIC_REQUEST";
  /** Lock message sent to server */
  static final String LOCK_MESSAGE = "LIC_LOCK";
  /** Lock message response for failed lock */
  static final String LOCK_FAILED_MESSAGE = "LIC_LOCK_FAILED";
  /** Lock message response for successful lock */
  static final String LOCK_SUCCESS_MESSAGE = "LIC_LOCK_SUCCESS";
  /** Unlock message sent to server. */
  static final String UNLOCK_MESSAGE = "LIC_UNLOCK";
  /** Unlock failed message received from server */
  static final String UNLOCK_FAILED_MESSAGE = "LIC_UNLOCK_FAILED";
  /** Unlock success message received from server. */
  static final String UNLOCK_SUCCESS_MESSAGE = "LIC_UNLOCK_SUCCESS";
  /** This is the extended license request message begin == LIC_REQ\n */
  static final String LICENSE_REQUEST_MESSAGE = "LIC_REQ";
  /** The server's answer when there are available licenses */
  static final String GRANTED_MESSAGE = "LIC_GRANTED";
  /** The license reject message */
  static final String REJECT_MESSAGE = "LIC_REJECT";
  /** The license rejected message */
  static final String REJECTED_MESSAGE = "LIC_REJECTED";
  /** The server's answer when there are no free licenses and there is no forced license */
  static final String RESTRICTED_MESSAGE = "LIC_RESTRICTED";
  /** The server's answer when it does not have a configured license */
  static final String NOT_CONFIGURED_MESSAGE = "LIC_NOT_CONFIGURED";
  /** The message used when the configured server URL is different
   * from the one used in activation. */
  static final String URL_MISMATCH_MESSAGE = "SERVER_URL_DOES_NOT_MATCH_WITH_ACTIVATION";
  /** The release message sent by the server as an answer to a release action */
  static final String RELEASED_MESSAGE = "LIC_RELEASED";
  /** The message sent to the server in order to release our license */
  static final String RELEASE_MESSAGE = "LIC_RELEASE";
  /** The message that terminates the connection. */
  static final String CLOSE_MESSAGE = "CLOSE";
  /** This is the action key in the extended license request */
  static final String ACTION_KEY = "action";
  /** This is the name key in the extended license request */
  static final String NAME_KEY = "name";
  /** This is the used key in the extended license request */
  static final String USED_KEY = "used";
  /** This is the sessionid key in the extended license request */
  static final String SESSION_ID_KEY = "sessionid";
  /** This is the hostname key in the extended license request */
  static final String HOSTNAME_KEY = "hostname";
  /** This is the MAC address key in the extended license request */
  static final String MAC_ADDRESS_KEY = "macaddr";
  /** field separator */
  static final char TAB = '\t';
  /** line separator */
  static final char VERTICAL_TAB = 0x0B;
  /**
   * Ping message.
   */
  static final String PING = "Ping";
  /**
   * Pong message, the answer to a ping.
   */
  static final String PONG = "Pong";
}
