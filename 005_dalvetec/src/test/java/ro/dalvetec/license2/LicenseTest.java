/*
 * Builds License objects straight from their fields and checks what the constructor derives from
 * them. fromFields passes a 30-day subscription starting 01-15-2024, a name ending in " -
 * Redundancy", a padded component and extra author counts. It then checks the derived flags, the
 * trimmed name, the component list with edition extras, the expiry and what toProperties writes.
 * permanentLicense checks that a permanent licence dated 03-01-2025 expires on its start date and
 * gets no extras. It also checks that a trial whose name is one space is refused.
 */
package ro.dalvetec.license2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import ro.dalvetec.license2.License.LicenseType;

/**
 * The licence object built from its fields.
 */
class LicenseTest {

  /**
   * A subscription licence: type, dates, components with the edition extras, expiry, author
   * counts and its properties.
   */
  @Test
  void fromFields() throws Exception {
    Properties extra = new Properties();
    extra.setProperty("Number_of_Authors", "4");
    extra.setProperty("Number_of_SMEs", "2");
    // The " - Redundancy" suffix and the spaces around " Web-Author " are given on purpose; the
    // asserts below show the suffix becoming isRedundancy and both values trimmed.
    License license = new License("Jo Doe - Redundancy", "ACME", LicenseType.SUBSCRIPTION, 30,
        License.createDateFormat().parse("01-15-2024"), new ArrayList<>(List.of(" Web-Author ")), "27",
        "Enterprise-Floating", 5, extra);

    assertTrue(license.isSubscription());
    assertTrue(license.isFloatingCategory());
    assertTrue(license.isRedundancy());
    assertEquals("Jo Doe", license.getRegistrationName());
    // The edition extras come after the given component, in this order.
    assertEquals(List.of("Web-Author", "Author-WebApp", "Git", "Conc", "AI-Positron", "Diff-Srv"),
        license.getAllComponents());
    // 01-15-2024 plus 30 days is 02-14-2024: 16 days to the end of January, then 14 into February.
    assertEquals(License.createDateFormat().parse("02-14-2024"), license.getExpireDate());
    assertEquals(4, license.numberOfAuthors);
    assertEquals(2, license.numberOfSmes);

    license.setSgn("made-up");
    Properties props = new Properties();
    license.toProperties(props);
    assertEquals("30", props.getProperty("Subscription"));
    assertEquals("01-15-2024", props.getProperty("Date"));
    // Component holds only the trimmed given component, not the extras that getAllComponents adds.
    assertEquals("Web-Author", props.getProperty("Component"));
  }

  /**
   * A permanent licence does not expire after its maintenance, and one from 2025 on gets no extras.
   */
  @Test
  void permanentLicense() throws Exception {
    License license = new License("Jo Doe", "", LicenseType.PERMANENT, 365,
        License.createDateFormat().parse("03-01-2025"), new ArrayList<>(List.of("Web-Author")), "27",
        "Professional", 1, new Properties());
    // The 365 maintenance days do not move the expiry of a permanent licence, which stays on its
    // start date.
    assertEquals(license.getStartDate(), license.getExpireDate());
    assertEquals(List.of("Web-Author"), license.getAllComponents());
    assertFalse(license.isFloatingCategory());
    assertThrows(LicenseParseException.class, () -> new License(" ", "", LicenseType.TRIAL, 30,
        license.getStartDate(), new ArrayList<>(List.of("A")), "27", "Professional", 1, new Properties()));
  }
}
