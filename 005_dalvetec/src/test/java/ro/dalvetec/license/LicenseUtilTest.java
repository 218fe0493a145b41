package ro.dalvetec.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The paste guard, the server address normalising and the OEM environment.
 */
class LicenseUtilTest {

  /**
   * Runs the paste guard on a licence text.
   *
   * @param text The licence text.
   * @param dialogs Receives what the dialogs showed.
   * @return What the guard returned.
   */
  private static boolean validate(String text, StringBuilder dialogs) {
    // The guard's dialogs print to System.err in tests. The stream is swapped to capture them and
    // restored in finally, so later tests print normally.
    PrintStream err = System.err;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
    System.setErr(new PrintStream(shown, true, StandardCharsets.UTF_8));
    try {
      return LicenseUtil.validateLicenseProperties(text);
    } finally {
      System.setErr(err);
      // The capture is read only after System.err is back, so nothing more can land in it.
      dialogs.append(shown.toString(StandardCharsets.UTF_8));
    }
  }

  /**
   * A floating licence dated after the limit is refused with an error; 20 seats of an edition only
   * warn; an old floating licence passes quietly.
   */
  @Test
  void pasteGuard() {
    StringBuilder dialogs = new StringBuilder();
    // Dates are month-day-year, so 03-01-2020 is 1 March 2020, which is past the floating limit.
    assertFalse(validate("Category=Enterprise-Floating\nDate=03-01-2020\n", dialogs));
    assertTrue(dialogs.toString().startsWith("[error] License: These licenses cannot be inserted"), dialogs.toString());

    dialogs.setLength(0);
    // This licence is not floating, so the same date passes. The 20 seats only bring a warning,
    // and the text is still accepted.
    assertTrue(validate("Category=Enterprise\nDate=03-01-2020\nNumber_of_Licenses=20\n", dialogs));
    assertTrue(dialogs.toString().startsWith("[warning] Managed named-user license"), dialogs.toString());

    dialogs.setLength(0);
    // 15 January 2019 falls before the limit, so nothing is shown.
    assertTrue(validate("Category=Enterprise-Floating\nDate=01-15-2019\nNumber_of_Licenses=20\n", dialogs));
    assertEquals("", dialogs.toString());
  }

  /**
   * The servlet path replaces index.jsp or is appended; a malformed address comes back as it was.
   */
  @Test
  void adjustServletUrl() {
    assertEquals("http://127.0.0.1:8080/lic/license-servlet",
        LicenseUtil.adjustServletUrl("http://127.0.0.1:8080/lic/index.jsp"));
    assertEquals("http://127.0.0.1:8080/lic/license-servlet", LicenseUtil.adjustServletUrl("http://127.0.0.1:8080/lic/"));
    // Without a scheme the text is not a URL, so it comes back unchanged.
    assertEquals("127.0.0.1:8080", LicenseUtil.adjustServletUrl("127.0.0.1:8080"));
  }

  /**
   * The OEM environment is read from the configuration folder.
   */
  @Test
  void oemEnvironment(@TempDir Path config) throws Exception {
    Files.writeString(config.resolve("environment.oem"), "Vendor=Test OEM\n");
    // The property points the lookup at the temporary folder. Clearing it and the instance in
    // finally keeps other tests on the default.
    System.setProperty("dalvetec.config.dir", config.toString());
    try {
      // Drops any instance cached before the property was set.
      EnvironmentManager.setInstance(null);
      assertEquals("{Vendor=Test OEM}", String.valueOf(EnvironmentManager.getInstance().getEnvironment()));
    } finally {
      System.clearProperty("dalvetec.config.dir");
      EnvironmentManager.setInstance(null);
    }
  }
}
