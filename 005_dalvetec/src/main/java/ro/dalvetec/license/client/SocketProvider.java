package ro.dalvetec.license.client;

import java.net.Socket;

/**
 * Interface for retrieving a Socket object.
 */
interface SocketProvider
{
  /**
   * Initialize (if needed) and return the socket.
   * 
   * @return  The socket.
   */
  Socket getSocket();
}
