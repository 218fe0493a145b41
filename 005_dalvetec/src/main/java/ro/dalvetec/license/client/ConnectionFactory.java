package ro.dalvetec.license.client;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Convenience interface for the opening of the connection to a server.
 */
public interface ConnectionFactory
{
  /**
   * Open a connection to the specified URL.
   * 
   * @param url  The address of the server to connect.
   * @return     The connection.
   * @throws IOException If the connection to the specified URL can not be established.
   */
  URLConnection openConnection(URL url) throws IOException;
}
