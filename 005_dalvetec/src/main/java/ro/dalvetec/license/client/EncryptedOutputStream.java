package ro.dalvetec.license.client;

import java.io.OutputStream;

import ro.dalvetec.basic.io.crypt.CryptedOutputStream;

/**
 * The complement of EncryptedInputStream.
 * Version based on xor cipher.
 */
public class EncryptedOutputStream extends CryptedOutputStream {

  /**
   * Each stream has its own cipher and key position, so the reading side must start at the same
   * key offset.
   */
  private final XorCipher cipher;

  /**
   * Add encryption to an output stream.
   * @param delegate A source output.
   * @param key A key.
   */
  public EncryptedOutputStream(OutputStream delegate, byte[] key) {
    super(delegate);
    cipher = new XorCipher(key);
  }

  /**
   * Add encryption to an output stream using the default key.
   * @param delegate The source output.
   */
  public EncryptedOutputStream(OutputStream delegate) {
    super(delegate);
    cipher = new XorCipher();
  }

  @Override
  protected byte encrypt(byte b) {
    // Uses the same transform as EncryptedInputStream.decrypt, since xor with the same key byte
    // twice restores the original.
    return cipher.transform(b);
  }

}
