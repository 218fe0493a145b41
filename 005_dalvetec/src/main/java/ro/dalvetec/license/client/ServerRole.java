package ro.dalvetec.license.client;

/**
 * The role of the license client regarding the server.
 */
public enum ServerRole
{
  /**
   * The server is the master one.
   */
  MASTER,
  /**
   * The server is a backup one.
   */
  BACKUP,
  /**
   * Neither of the above.
   */
  DEFAULT;
}
