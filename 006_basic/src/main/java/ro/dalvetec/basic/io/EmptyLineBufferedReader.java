package ro.dalvetec.basic.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A line reader that also returns the empty line after a final line separator, so that
 * "a\n" gives the lines "a" and "". Lines end with "\n", "\r\n" or "\r".
 */
public class EmptyLineBufferedReader extends BufferedReader {

  /**
   * <code>true</code> after the last line was returned.
   */
  private boolean ended;

  /**
   * Constructor.
   * 
   * @param reader The reader to read lines from.
   */
  public EmptyLineBufferedReader(Reader reader) {
    super(reader);
  }

  /**
   * @see java.io.BufferedReader#readLine()
   */
  @Override
  public String readLine() throws IOException {
    if (ended) {
      return null;
    }
    StringBuilder line = new StringBuilder();
    int c;
    while ((c = read()) != -1) {
      if (c == '\n') {
        return line.toString();
      }
      if (c == '\r') {
        // Looks one character ahead so that "\r\n" counts as one separator. After a lone "\r" the
        // character is put back. mark(1) covers that single read.
        mark(1);
        if (read() != '\n') {
          reset();
        }
        return line.toString();
      }
      line.append((char) c);
    }
    // At the end of the stream, the text after the last separator is returned once, even when
    // empty. Empty input gives one "" and then null.
    ended = true;
    return line.toString();
  }
}
