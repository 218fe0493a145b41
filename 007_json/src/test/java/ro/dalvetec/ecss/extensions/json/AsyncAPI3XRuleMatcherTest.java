/*
 * Checks that the matcher accepts YAML and JSON documents whose top-level asyncapi property has a
 * 3.x version, given as a string or a number, and refuses other versions, a nested property and
 * malformed content.
 */
package ro.dalvetec.ecss.extensions.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class AsyncAPI3XRuleMatcherTest {

  private final AsyncAPI3XRuleMatcher matcher = new AsyncAPI3XRuleMatcher();

  /**
   * Wraps the text in a StringReader, so each case gives only a system ID and the content.
   */
  private boolean matches(String systemID, String content) {
    return matcher.matches(systemID, new StringReader(content));
  }

  @Test
  void recognisesAsyncAPI3YamlDocument() {
    assertTrue(matches("file:/api.yaml", "asyncapi: 3.0.0\ninfo:\n  title: Shop\n"));
    assertEquals("AsyncAPI 3.x", matcher.getDescription());
  }

  @Test
  void readsTabIndentedJsonAndNumberValues() {
    assertTrue(matches("file:/api.json", "{\n\t\"asyncapi\": \"3.0.0\",\n\t\"info\": {}\n}"));
    // The URN has no file extension, yet the content still matches.
    assertTrue(matches("urn:x", "{\n\t\"asyncapi\": 3.0\n}"));
    assertTrue(matches("file:/api.yml", "asyncapi: 3.0\n"));
  }

  @Test
  void refusesOtherVersionsMissingPropertyAndMalformedContent() {
    assertFalse(matches("file:/api.yaml", "asyncapi: '2.6.0'\n"));
    // An asyncapi key nested under info does not count; only the top-level one does.
    assertFalse(matches("file:/api.yaml", "openapi: 3.0.0\ninfo:\n  asyncapi: 3.0.0\n"));
    // Refused even though a valid version comes before the malformed part.
    assertFalse(matches("file:/api.json", "{\"asyncapi\": \"3.0.0\""));
    assertFalse(matches("file:/api.yaml", "asyncapi: 3.0.0\n  bad: [\n"));
  }
}
