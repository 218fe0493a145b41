package ro.dalvetec.basic.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ro.dalvetec.basic.util.DiffUtil.DiffUtilException;

class UtilitiesTest {

  @Test
  void numbersParseOrThrowTheOwnException() {
    assertEquals(42, NumberParserUtil.parseInt("42"));
    java.lang.NumberFormatException e = assertThrows(java.lang.NumberFormatException.class,
        () -> NumberParserUtil.parseInt("x"));
    assertInstanceOf(NumberFormatException.class, e);
    assertInstanceOf(java.lang.NumberFormatException.class, e.getCause());
  }

  @Test
  void platformIsDetectedFromTheOsName() {
    assertEquals(PlatformDetector.WIN, PlatformDetector.detect("Windows 10"));
    assertEquals(PlatformDetector.MACOS, PlatformDetector.detect("Mac OS X"));
    assertEquals(PlatformDetector.LINUX, PlatformDetector.detect("Linux"));
  }

  @Test
  void localHostNameAndMac() throws Exception {
    assertFalse(LocalHostUtil.getLocalHostName().isEmpty());
    String mac = LocalHostUtil.getMacHardwareAddress();
    assertTrue(mac == null || mac.matches("([0-9A-F]{2}-)*[0-9A-F]{2}"), mac);
  }

  @Test
  void textUtilities() {
    assertEquals("ab...ij", BasicTextUtil.getSomeTextFromBothBeginningAndEnd("abcdefghij", 7));
    assertEquals("Message TEST [e]", BasicTextUtil.formatMessage("Message [r] [e]", "[r]", "TEST"));
    assertEquals("Reason: ({0}) ({0})", assertTimeoutPreemptively(Duration.ofSeconds(5),
        () -> BasicTextUtil.formatMessage("Reason: {0} {0}", "{0}", "({0})")));
    assertEquals("a.b", BasicTextUtil.replaceAll("a*b", "*", "."));
  }

  @Test
  void byteDiffReportsTheFirstDifferentOffset() throws Exception {
    DiffUtil.byteCompareFiles(in("abc"), in("abc"), "1", "2");
    DiffUtilException e = assertThrows(DiffUtilException.class,
        () -> DiffUtil.byteCompareFiles(in("abc"), in("abd"), "1", "2"));
    assertTrue(e.getMessage().contains("offset 2"), e.getMessage());
    e = assertThrows(DiffUtilException.class, () -> DiffUtil.byteCompareFiles(in("ab"), in("abc"), "1", "2"));
    assertTrue(e.getMessage().contains("longer"), e.getMessage());
    assertTrue(DiffUtil.byteCompareFilesIgnoreCR(in("a\r\nb"), in("a\nb")));
  }

  @Test
  void typedMapLookupsFallBackToTheDefault() {
    Map<String, Object> map = Map.of("n", 3, "s", "x", "b", true);
    assertEquals(3, TypedMaps.getInt(map, "n", 5));
    assertEquals(5, TypedMaps.getInt(map, "s", 5));
    assertEquals(5, TypedMaps.getInt(map, "missing", 5));
    assertEquals("d", TypedMaps.getString(map, "n", "d"));
    assertTrue(TypedMaps.getBoolean(map, "b", false));
  }

  private static ByteArrayInputStream in(String s) {
    return new ByteArrayInputStream(s.getBytes());
  }
}
