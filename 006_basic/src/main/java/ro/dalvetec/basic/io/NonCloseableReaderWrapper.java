package ro.dalvetec.basic.io;

import java.io.IOException;
import java.io.Reader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reader wrapper closes and opens the contained reader on demand.
 */
public abstract class NonCloseableReaderWrapper extends NonCloseableReader {

  /**
   * Logger for logging.
   */
  private static Logger logger = LogManager.getLogger(NonCloseableReaderWrapper.class.getName());
  
  /**
   * The wrapped reader. <code>null</code> until the first read after a rewind.
   */
  private Reader reader;

  /**
   * Constructor.
   */
  public NonCloseableReaderWrapper() {
    rewind();
  }
  
  /**
   * @see java.io.Reader#read(char[], int, int)
   */
  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    // The reader is created on the first read after construction or rewind, so reading after
    // rewind starts from a fresh reader.
    if (reader == null) {
      // Create the full document reader
      reader = createWrappedReader();
    }
    return reader.read(cbuf, off, len);
  }

  /**
   * Create the reader.
   * 
   * @return The reader. Not <code>null</code>.
   * @throws IOException If the reader cannot be created.
   */
  public abstract Reader createWrappedReader() throws IOException;
  
  /**
   * Closes the current reader, so the next read starts over with a newly
   * created wrapped reader.
   */
  @Override
  public void rewind() {
    closeCurrentReader();
    
  }
  
  /**
   * @see java.lang.Object#finalize()
   */
  @Override
  protected void finalize() throws Throwable {
    // Releases the reader if the wrapper is collected while one is open.
    closeCurrentReader();
    super.finalize();
  }
  
  /**
   * Closes the current reader.
   */
  private void closeCurrentReader() {
    if (reader != null) {
      try {
        reader.close();
      } catch (IOException ex) {
        if(logger.isDebugEnabled()){
          logger.debug("Cannot close the reader." + ex, ex);
        }
      } finally {
        // Cleared in finally so a reader whose close failed is never reused. The next read creates
        // a new one.
        reader = null;
      }
    }  
  }
}
