package ro.dalvetec.util.editorvars.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>${ask('message', type, ('label':'value'; ...), 'default', answerId)}</code> editor variable, whose
 * value is asked from the user.
 */
public class AskEditorVariable extends EditorVariable {
  /**
   * The name of the ask editor variable.
   */
  public static final String NAME = "ask";
  /**
   * Prompt message, never <code>null</code>.
   */
  private final LexicalItem message;
  /**
   * Input type, <code>null</code> if absent.
   */
  private final LexicalItem inputType;
  /**
   * Labels and values, in pairs of label then value; or the single pending item.
   */
  private final Iterable<LexicalItem> valueEnumeration;
  /**
   * Default value, <code>null</code> if absent.
   */
  private final LexicalItem defaultValue;
  /**
   * Answer identifier, <code>null</code> if absent.
   */
  private final LexicalItem answerId;
  /**
   * <code>true</code> if the value enumeration is a single item whose expansion is still to be parsed.
   */
  private final boolean pendingValue;

  /**
   * Constructor for an ask whose value enumeration is already a list of labels and values.
   *
   * @param message Prompt message.
   * @param inputType Input type, or <code>null</code>.
   * @param valueEnumeration Labels and values, in pairs of label then value.
   * @param defaultValue Default value, or <code>null</code>.
   * @param answerId Answer identifier, or <code>null</code>.
   */
  public AskEditorVariable(LexicalItem message, LexicalItem inputType, Iterable<LexicalItem> valueEnumeration,
      LexicalItem defaultValue, LexicalItem answerId) {
    // The enumeration is already parsed, so nothing is pending.
    this(message, inputType, valueEnumeration, defaultValue, answerId, false);
  }

  /**
   * Constructor.
   *
   * @param message Prompt message.
   * @param inputType Input type, or <code>null</code>.
   * @param valueEnumeration Labels and values, or the single pending item.
   * @param defaultValue Default value, or <code>null</code>.
   * @param answerId Answer identifier, or <code>null</code>.
   * @param pendingValue <code>true</code> if the value enumeration is a single item to be expanded and then parsed.
   */
  public AskEditorVariable(LexicalItem message, LexicalItem inputType, Iterable<LexicalItem> valueEnumeration,
      LexicalItem defaultValue, LexicalItem answerId, boolean pendingValue) {
    // The name is always "ask", and getParams below replaces the parameters passed by the
    // superclass.
    super(NAME, Type.ASK_EDITOR_VARIABLE);
    this.message = message;
    this.inputType = inputType;
    // The enumeration is kept as given, not copied, so later changes to the caller's list show
    // through.
    this.valueEnumeration = valueEnumeration;
    this.defaultValue = defaultValue;
    this.answerId = answerId;
    this.pendingValue = pendingValue;
  }

  /**
   * @return Prompt message, never <code>null</code>.
   */
  public LexicalItem getMessage() {
    return message;
  }

  /**
   * @return Input type, <code>null</code> if absent.
   */
  public LexicalItem getInputType() {
    return inputType;
  }

  /**
   * @return Labels and values, in pairs of label then value; or the single pending item. Never <code>null</code>.
   */
  public Iterable<LexicalItem> getValueEnumeration() {
    return valueEnumeration;
  }

  /**
   * @return Default value, <code>null</code> if absent.
   */
  public LexicalItem getDefaultValue() {
    return defaultValue;
  }

  /**
   * @return Answer identifier, <code>null</code> if absent.
   */
  public LexicalItem getAnswerId() {
    return answerId;
  }

  /**
   * @return <code>true</code> if the value enumeration is a single item whose expansion is still to be parsed.
   */
  public boolean hasPendingValue() {
    return pendingValue;
  }

  /**
   * @return The parts that are present, in order: message, input type, enumeration items, default value and
   * answer identifier.
   */
  @Override
  public List<LexicalItem> getParams() {
    // Absent parts are left out, so a position does not identify a part. For example, ask('m', t,
    // ('a':'1'), 'd') gives [m, t, a, 1, d].
    List<LexicalItem> params = new ArrayList<>();
    params.add(message);
    if (inputType != null) {
      params.add(inputType);
    }
    // When a value is pending, this adds the single unexpanded item.
    valueEnumeration.forEach(params::add);
    if (defaultValue != null) {
      params.add(defaultValue);
    }
    if (answerId != null) {
      params.add(answerId);
    }
    return params;
  }
}
