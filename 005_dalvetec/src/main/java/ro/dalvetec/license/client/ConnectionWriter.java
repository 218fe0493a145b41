/*
 * Sends text lines over the connection socket, each encoded as UTF-8 and encrypted through an
 * EncryptedOutputStream with the default key. openWriter must run before write. Up to two writers
 * can be open, and write uses the second one if it exists, otherwise the first.
 */
package ro.dalvetec.license.client;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Wraps a printWriter that encrypts data.
 */
class ConnectionWriter extends SocketStreamBase {

  /**
   * Slot 0 holds the first writer opened and slot 1 a second one; openWriter fills the first empty
   * slot and does nothing when both are filled.
   */
  private final PrintWriter[] writers = new PrintWriter[2];

  ConnectionWriter(SocketProvider socketSupplier) {
    super(socketSupplier);
  }

  void openWriter() throws IOException {
    synchronized (socketSupplier) {
      if(writers[0] == null) {
        writers[0] = new PrintWriter(new OutputStreamWriter(
            new EncryptedOutputStream(socketSupplier.getSocket().getOutputStream()), StandardCharsets.UTF_8)
        );
      } else if (writers[1] == null){
        writers[1] = new PrintWriter(new OutputStreamWriter(
            new EncryptedOutputStream(socketSupplier.getSocket().getOutputStream()), StandardCharsets.UTF_8)
        );
      }
    }
  }

  private PrintWriter activeWriter() {
    return writers[1] == null? writers[0] : writers[1];
  }

  void write(String message) {
    PrintWriter writer = activeWriter();
    writer.println(message);
    // Flushing at once sends the line over the socket without waiting for the buffer to fill.
    writer.flush();
  }

  void closeAll() {
    closeWriter(0);
    closeWriter(1);
  }

  private void closeWriter(int index) {
    if(writers[index] != null) {
      writers[index].close();
      // Clearing the slot lets a later openWriter fill it again.
      writers[index] = null;
    }
  }
}
