package ro.dalvetec.license.client;

import java.io.InputStream;

import ro.dalvetec.basic.io.crypt.CryptedInputStream;

/**
 * An input stream with decryption of read data.
 * Version based on xor cipher.
 */
public class EncryptedInputStream extends CryptedInputStream {

  /**
   * Each stream has its own cipher and key position, so its bytes decode only if the writer used
   * the same key from the same start.
   */
  private final XorCipher cipher;

  /**
   * Add decryption to an input stream.
   * @param delegate A source input.
   * @param key A key.
   */
  public EncryptedInputStream(InputStream delegate, byte[] key) {
    super(delegate);
    cipher = new XorCipher(key);
  }

  /**
   * Add decryption to an input stream using the default key.
   * @param delegate The source input.
   */
  public EncryptedInputStream(InputStream delegate) {
    super(delegate);
    cipher = new XorCipher();
  }

  @Override
  protected byte decrypt(byte b) {
    // Decrypting reuses transform because xor with the same key byte twice restores the original.
    return cipher.transform(b);
  }
}
