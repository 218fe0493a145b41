package ro.dalvetec.basic.io;

import java.io.Reader;

/**
 * A reader that can be handed to consumers that close their input: closing it does nothing, and
 * {@link #rewind()} starts the reading over.
 */
public abstract class NonCloseableReader extends Reader {

  /**
   * Starts the reading over.
   */
  public abstract void rewind();

  /**
   * Does nothing.
   */
  @Override
  public void close() {
    // Not closed, the reader can be rewound.
  }
}
