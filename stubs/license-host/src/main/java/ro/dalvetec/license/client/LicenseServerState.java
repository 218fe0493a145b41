package ro.dalvetec.license.client;

/**
 * The licence-server state as the host program reports it in its licence information. It stands
 * beside the host's options manager stand-in that returns it, since the licence code compiles
 * against the host.
 */
public class LicenseServerState {

  /**
   * Private constructor.
   */
  private LicenseServerState() {
  }

  /**
   * Whether a licence server is used.
   */
  public enum Kind {
    /**
     * The licence is stored in the options; no server is used.
     */
    NO_SERVER,
    /**
     * The licence comes from an HTTP licence server.
     */
    HTTP_SERVER
  }
}
