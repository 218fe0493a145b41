package ro.dalvetec.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Base of the rules that recognise a JSON or YAML document type by a root property whose value
 * starts with an accepted version.
 */
public abstract class JSONAndYAMLRuleMatcherBase {

  /**
   * Strict JSON reader.
   */
  private static final ObjectMapper JSON =
      new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  /**
   * The name of the property looked for in the root object.
   */
  private final String rootPropertyName;

  /**
   * The accepted prefixes of the property value.
   */
  private final String[] acceptedVersionPrefixes;

  /**
   * Constructor.
   * 
   * @param rootPropertyName The name of the property looked for in the root object.
   * @param acceptedVersionPrefixes The accepted prefixes of the property value.
   */
  protected JSONAndYAMLRuleMatcherBase(String rootPropertyName, String[] acceptedVersionPrefixes) {
    this.rootPropertyName = rootPropertyName;
    this.acceptedVersionPrefixes = acceptedVersionPrefixes;
  }

  /**
   * Checks whether a document is of the type of this rule.
   * 
   * @param systemID The system ID of the document; a ".json" one is read as JSON, a ".yaml" or
   *          ".yml" one as YAML, any other as JSON when it starts with '{'.
   * @param content The document content.
   * @return <code>true</code> when the root object has the property and its text or number value
   *         starts with an accepted prefix, <code>false</code> otherwise, also for malformed content.
   */
  public boolean matches(String systemID, Reader content) {
    try {
      StringWriter text = new StringWriter();
      content.transferTo(text);
      String id = systemID == null ? "" : systemID.toLowerCase(Locale.ROOT);
      Object root;
      if (id.endsWith(".json")
          || !id.endsWith(".yaml") && !id.endsWith(".yml") && text.toString().stripLeading().startsWith("{")) {
        // SnakeYAML refuses tab-indented JSON.
        root = JSON.readValue(text.toString(), Object.class);
      } else {
        Iterator<Object> documents =
            new Yaml(new SafeConstructor(new LoaderOptions())).loadAll(text.toString()).iterator();
        root = documents.hasNext() ? documents.next() : null;
      }
      Object value = root instanceof Map ? ((Map<?, ?>) root).get(rootPropertyName) : null;
      if (value instanceof String || value instanceof Number) {
        for (String prefix : acceptedVersionPrefixes) {
          if (value.toString().startsWith(prefix)) {
            return true;
          }
        }
      }
    } catch (IOException | YAMLException e) {
      // Malformed content is not of this type.
    }
    return false;
  }

  /**
   * @return The description of the matched document type.
   */
  public abstract String getDescription();
}
