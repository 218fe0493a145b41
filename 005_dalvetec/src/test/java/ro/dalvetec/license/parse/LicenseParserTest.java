package ro.dalvetec.license.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import ro.dalvetec.license2.License;
import ro.dalvetec.license2.LicenseParseException;

/**
 * Reading a pasted licence text and checking it.
 */
class LicenseParserTest {

  /**
   * A text with quote and comment marks and keys run together is read into its properties, Latin-1
   * letters kept; the licence check then refuses it, with or without a signature.
   */
  @Test
  void parseThenCheckRefuses() throws Exception {
    // The "> " quote marks and the "# " comment mark are dropped. "Company=ACME
    // Category=Enterprise" gives two keys.
    Properties props = LicenseParser.parse("  > Registration_Name=Jos\u00e9 M\u00fcller\n"
        + "# Company=ACME Category=Enterprise\n"
        + "Component=XML-Editor, XSLT-Debugger\n> Version=27\nNumber_of_Licenses=3\n"
        + "Date=01-15-2024\nMaintenance=365\nSGN=not-a-real-signature\n");
    assertEquals("Jos\u00e9 M\u00fcller", props.getProperty("Registration_Name"));
    assertEquals("ACME", props.getProperty("Company"));
    assertEquals("Enterprise", props.getProperty("Category"));
    assertEquals("27", props.getProperty("Version"));
    // Nine keys: Registration_Name, Company, Category, Component, Version, Number_of_Licenses,
    // Date, Maintenance and SGN.
    assertEquals(9, props.size());

    LicenseParseException refused = assertThrows(LicenseParseException.class, () -> new License(props));
    assertEquals("The license signature cannot be verified", refused.getMessage());
    // Without SGN the check fails earlier, with its own message.
    props.remove("SGN");
    refused = assertThrows(LicenseParseException.class, () -> new License(props));
    assertEquals("The license has no signature", refused.getMessage());
  }
}
