package ro.dalvetec.basic.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream utilities.
 */
public class IOStreamUtil {

  /**
   * Private constructor.
   */
  private IOStreamUtil() {
  }

  /**
   * Reads until the buffer is full or the stream ends.
   * 
   * @param is The stream.
   * @param buffer The buffer.
   * @return The number of bytes read, or -1 if the stream ended before any byte.
   * @throws IOException If the stream cannot be read.
   */
  public static int readFully(InputStream is, byte[] buffer) throws IOException {
    int total = 0;
    while (total < buffer.length) {
      // read may return fewer bytes than asked for, so the loop continues until the buffer is
      // full.
      int read = is.read(buffer, total, buffer.length - total);
      if (read == -1) {
        // A partial fill returns its count, and -1 comes only when nothing was read. An empty
        // buffer returns 0 without reading.
        return total == 0 ? -1 : total;
      }
      total += read;
    }
    return total;
  }
}
