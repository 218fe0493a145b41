package ro.dalvetec.license.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used for reading data from server.
 */
class ServerReader extends SocketStreamBase
{
  private static final Logger logger = LoggerFactory.getLogger(ServerReader.class);
  /**
   * The reader used to read from a socket.
   */
  private final BufferedReader[] readers = new BufferedReader[2];

  /**
   * Constructor.
   * 
   * @param socketProvider Object providing the socket connection to the server.
   */
  ServerReader(final SocketProvider socketProvider)
  {
    super(socketProvider);
  }
  
  /**
   * Open the stream pointing to the socket.
   * 
   * @throws IOException If we can not open the stream.
   */
  void open() throws IOException {
    // Locking on the provider serializes stream setup with other users of the same socket.
    synchronized(socketSupplier) {
      // At most two readers are kept; once both slots are full, further calls do nothing.
      if (readers[0] == null) {
        readers[0] = new BufferedReader(
            new InputStreamReader(new EncryptedInputStream(socketSupplier.getSocket().getInputStream()), StandardCharsets.UTF_8));
      } else if (readers[1] == null) {
        readers[1] = new BufferedReader(
            new InputStreamReader(new EncryptedInputStream(socketSupplier.getSocket().getInputStream()), StandardCharsets.UTF_8));
      }
    }
  }

  private BufferedReader currentReader() {
    // Reads go to the newest opened reader.
    return readers[1] == null ? readers[0] : readers[1];
  }

  String readLine() throws IOException {
    // Throws NullPointerException if open() was never called.
    return currentReader().readLine();
  }
  
  void close() {
    // Closing both and clearing the slots lets open() start over from the first slot.
    closeReader(0);
    closeReader(1);
  }

  private void closeReader(int readerIdx) {
    if (readers[readerIdx] != null) {
      try {
        readers[readerIdx].close();
      } catch (IOException e) {
        logger.debug(e.getMessage(), e);
      }
      readers[readerIdx] = null;
    }
  }
}
