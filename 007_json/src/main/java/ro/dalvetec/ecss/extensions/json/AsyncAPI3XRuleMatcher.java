package ro.dalvetec.ecss.extensions.json;

import ro.dalvetec.json.JSONAndYAMLRuleMatcherBase;

/**
 * Matches AsyncAPI 3.x documents by the {@code "3.0"} version given in the root
 * {@code asyncapi} property.
 */
public class AsyncAPI3XRuleMatcher extends JSONAndYAMLRuleMatcherBase {

  /**
   * Default constructor.
   */
  public AsyncAPI3XRuleMatcher() {
    // Only the property name and accepted version prefixes are passed here; the matching itself is
    // done by the base class.
    super("asyncapi", new String[] {"3.0"});
  }
  
  /**
   * @return The description of the matched document type.
   */
  @Override
  public String getDescription() {
    // Shown to users as the document type name.
    return "AsyncAPI 3.x";
  }
}
