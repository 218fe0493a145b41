package ro.dalvetec.ecss.css;

import org.w3c.css.sac.LexicalUnit;

/**
 * A declaration of a page rule or of one of its margin boxes.
 */
public class PropertyDeclaration {
  /**
   * May be null; getCssSystemID then has no style sheet to report.
   */
  private final PageRule rule;
  private final String property;
  private final LexicalUnit value;
  private final boolean important;
  private final boolean visible;

  /**
   * @param rule      The rule that holds the declaration.
   * @param property  The property name.
   * @param value     The value.
   * @param important {@code true} for {@code !important}.
   * @param visible   {@code true} if it is shown to the user.
   */
  public PropertyDeclaration(PageRule rule, String property, LexicalUnit value, boolean important, boolean visible) {
    this.rule = rule;
    this.property = property;
    // The important and visible flags and the value are fixed here; a change needs a new
    // declaration.
    this.value = value;
    this.important = important;
    this.visible = visible;
  }

  /**
   * @return The rule that holds the declaration.
   */
  public PageRule getRule() {
    return rule;
  }

  /**
   * @return The property name.
   */
  public String getProperty() {
    return property;
  }

  /**
   * @return The value.
   */
  public LexicalUnit getValue() {
    return value;
  }

  /**
   * @return {@code true} for {@code !important}.
   */
  public boolean isImportant() {
    return important;
  }

  /**
   * @return {@code true} if it is shown to the user.
   */
  public boolean isVisible() {
    return visible;
  }

  /**
   * @return The URL of the style sheet of the rule.
   */
  public String getCssSystemID() {
    // A declaration without a rule gives null instead of failing.
    return rule == null ? null : rule.getCssSystemID();
  }
}
