/*
 * XORs each byte with the next key byte, cycling through the key. The same call encrypts and
 * decrypts.
 */
package ro.dalvetec.license.client;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An xor based encryption and decryption.
 */
class XorCipher {

  // Placeholder for the default key.
  private static final byte[] DEFAULT_KEY =
      "KEY_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

  private final byte[] key;
  private int index;

  XorCipher() {
    key = Arrays.copyOf(DEFAULT_KEY, DEFAULT_KEY.length);
  }

  XorCipher(byte[] key) {
    if (key == null) {
      throw new IllegalArgumentException();
    }
    this.key = Arrays.copyOf(key, key.length);
  }

  byte transform(byte b) {
    byte dec = (byte) (b ^ key[index++]);
    // Example: with a 3-byte key the index runs 0, 1, 2, 0.
    index %= key.length;
    return dec;
  }

}
