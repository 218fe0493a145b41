package ro.dalvetec.basic.io.crypt;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that encrypts each byte it writes, exactly once. The bulk writes of
 * {@link FilterOutputStream} go through {@link #write(int)}.
 */
public abstract class CryptedOutputStream extends FilterOutputStream {

  /**
   * Constructor.
   * 
   * @param out The stream that receives the encrypted bytes.
   */
  protected CryptedOutputStream(OutputStream out) {
    super(out);
  }

  /**
   * Encrypts a byte.
   * 
   * @param b The byte.
   * @return The encrypted byte.
   */
  protected abstract byte encrypt(byte b);

  /**
   * @see java.io.FilterOutputStream#write(int)
   */
  @Override
  public void write(int b) throws IOException {
    // Only the low 8 bits of b are encrypted, as OutputStream.write(int) ignores the rest.
    out.write(encrypt((byte) b));
  }
}
