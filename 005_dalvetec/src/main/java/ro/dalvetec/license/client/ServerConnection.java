package ro.dalvetec.license.client;

import java.io.IOException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection with a license server.
 */
class ServerConnection {

  private static final Logger logger = LoggerFactory.getLogger(ServerConnection.class);

  private final String host;
  private final int port;
  private final int timeout;
  private volatile Socket socket;
  /**
   * The provider reads the volatile field on every call, so the reader and writer always get the
   * socket from the latest connect.
   */
  private final SocketProvider socketSupplier = () -> socket;
  private final ServerReader reader;
  private final ConnectionWriter writer;

  /**
   * Initialize ServerConnection object
   *
   * @param host The host name to connect to.
   * @param port The port number on host to connect to.
   * @param timeout The read timeout in milliseconds. Zero means infinite timeout.
   */
  ServerConnection(String host, int port, int timeout) {
    this.host = host;
    this.port = port;
    this.timeout = timeout;

    reader = new ServerReader(socketSupplier);
    writer = new ConnectionWriter(socketSupplier);
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public int getTimeout() {
    return timeout;
  }

  public void connect() throws IOException {
    // Only a missing or closed socket is replaced; an open one is reused.
    if(socket == null || socket.isClosed()) {
      // Create socket to server
      socket = new Socket(host, port);
      // Applies to reads; zero waits forever.
      socket.setSoTimeout(timeout);
    }
  }

  public void open() throws IOException {
    // Both streams are taken from the current socket, so connect must run first.
    reader.open();
    writer.openWriter();
  }

  public ConnectionWriter getWriter() {
    return writer;
  }

  void send(String message) {
    writer.write(message);
  }

  public String readLine() throws IOException {
    return reader.readLine();
  }

  public void disconnect() {
    // Holds the same lock as ConnectionWriter.openWriter, so no writer is opened while the streams
    // are being closed.
    synchronized (socketSupplier) {
      reader.close();
      writer.closeAll();
    }
  }

  public void close() throws IOException {
    disconnect();
    // The field keeps the closed socket; connect and isClosed detect it through socket.isClosed.
    if (socket != null) {
      socket.close();
    }
  }

  public void closeQuietly() {
    try {
      close();
    } catch (IOException ex) {
      if (logger.isDebugEnabled()) {
        logger.debug(ex.getMessage(), ex);
      }
    }
  }

  /**
   * Check if this connection is closed or not.
   * @return false if the underlying socket is not closed.
   */
  public boolean isClosed() {
    return socket == null || socket.isClosed();
  }

}
