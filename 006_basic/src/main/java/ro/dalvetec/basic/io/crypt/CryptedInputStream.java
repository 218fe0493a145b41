package ro.dalvetec.basic.io.crypt;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that decrypts each byte it reads, in stream order.
 */
public abstract class CryptedInputStream extends FilterInputStream {

  /**
   * Constructor.
   * 
   * @param in The encrypted stream.
   */
  protected CryptedInputStream(InputStream in) {
    super(in);
  }

  /**
   * Decrypts a byte.
   * 
   * @param b The encrypted byte.
   * @return The decrypted byte.
   */
  protected abstract byte decrypt(byte b);

  /**
   * @see java.io.FilterInputStream#read()
   */
  @Override
  public int read() throws IOException {
    int b = in.read();
    // The 0xFF mask keeps the result in 0..255, so a decrypted 0xFF byte is not taken for -1, the
    // end of the stream.
    return b == -1 ? -1 : decrypt((byte) b) & 0xFF;
  }

  /**
   * @see java.io.FilterInputStream#read(byte[], int, int)
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int read = in.read(b, off, len);
    // Only the bytes actually read are decrypted. At the end, read is -1 and the loop does not
    // run.
    for (int i = 0; i < read; i++) {
      b[off + i] = decrypt(b[off + i]);
    }
    return read;
  }

  /**
   * Skips by reading, so every byte still passes through {@link #decrypt(byte)}.
   * 
   * @see java.io.FilterInputStream#skip(long)
   */
  @Override
  public long skip(long n) throws IOException {
    long skipped = 0;
    // Reading byte by byte keeps decrypt seeing every byte in order, where the inherited skip
    // would pass bytes over unseen.
    while (skipped < n && read() != -1) {
      skipped++;
    }
    return skipped;
  }

  /**
   * @see java.io.FilterInputStream#markSupported()
   */
  @Override
  public boolean markSupported() {
    // A reset would replay bytes that were already decrypted, so mark is refused.
    return false;
  }
}
