package ro.dalvetec.basic.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoTest {

  @Test
  void cryptWithAGivenKeyIsReversible() {
    String crypted = Crypto.crypt("k3y", "pa.ss");
    assertNotEquals("pa.ss", crypted);
    assertEquals("pa.ss", Crypto.decrypt("k3y", crypted, true));
  }

  @Test
  void perUserKeyCryptsPasswordsAndUrlUserInfo(@TempDir Path home) throws Exception {
    String oldHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
    try {
      String crypted = Crypto.crypt("secret");
      assertTrue(crypted.startsWith("9.1."));
      assertEquals("secret", Crypto.decrypt(crypted));
      assertTrue(new File(home.toFile(), ".java/.com.valtevik.rk").isFile());

      URL url = new URL("https://bob:p%40ss@h/x");
      URL cryptedUrl = Crypto.crypt(url);
      assertTrue(cryptedUrl.getUserInfo().startsWith("bob:9.1."));
      assertEquals(url, Crypto.decrypt(cryptedUrl));
    } finally {
      System.setProperty("user.home", oldHome);
    }
  }

  @Test
  void keyServiceThatCannotBeReadGivesNoKey(@TempDir Path home) {
    String oldHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
    System.setProperty("com.valtevik.key.service.url", home.resolve("missing-key.txt").toUri().toString());
    try {
      EncryptionKey key = new EncryptionKey();
      assertThrows(IllegalStateException.class, key::getKey);
    } finally {
      System.clearProperty("com.valtevik.key.service.url");
      System.setProperty("user.home", oldHome);
    }
  }
}
