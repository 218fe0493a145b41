package ro.dalvetec.util.editorvars.parser;

import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.util.editorvars.expander.ErrorListener;
import ro.dalvetec.util.editorvars.parser.model.AskEditorVariable;
import ro.dalvetec.util.editorvars.parser.model.CompoundLexicalItem;
import ro.dalvetec.util.editorvars.parser.model.EditorVariable;
import ro.dalvetec.util.editorvars.parser.model.LexicalItem;
import ro.dalvetec.util.editorvars.parser.model.PlainText;

/**
 * Parses a text holding editor variables into lexical items. The syntax is the one written by
 * <code>EditorVariableUtil.serialize</code>:
 * <ul>
 * <li><code>${name}</code> and <code>${name(p1, p2)}</code>, whose unquoted parameters end at <code>,</code> or
 * <code>)</code> and may hold nested editor variables;</li>
 * <li><code>${ask('message', type, ('label':'value'; ...), 'default', answerId)}</code>, where the message is
 * required and the other parts are optional but keep their order; the enumeration may also be given as a single
 * item to be expanded first, such as <code>(${values})</code>;</li>
 * <li>everything else is plain text.</li>
 * </ul>
 */
public class EditorVariablesParser {
  /**
   * The start of an editor variable.
   */
  private static final String START = "${";
  /**
   * The text to parse.
   */
  private final String text;
  /**
   * Listeners notified of the errors.
   */
  private final List<ErrorListener> errorListeners = new ArrayList<>();
  /**
   * Current offset in the text.
   */
  private int pos;

  /**
   * Constructor.
   *
   * @param text The text to parse.
   */
  public EditorVariablesParser(String text) {
    this.text = text;
  }

  /**
   * Add listeners to be notified of the errors.
   *
   * @param listeners Listeners.
   */
  public void addErrorListeners(List<ErrorListener> listeners) {
    errorListeners.addAll(listeners);
  }

  /**
   * Parse the whole text.
   *
   * @return Plain text and editor variables, in order.
   *
   * @throws ParseException If an editor variable is not well formed.
   */
  public List<LexicalItem> parse() throws ParseException {
    // Resets the offset, so the same parser can parse again.
    pos = 0;
    // No stop characters: items are read up to the end of the text.
    return parseItems("");
  }

  /**
   * Parse the whole text as the value enumeration of an ask editor variable: <code>'label':'value'; ...</code>.
   *
   * @return Labels and values, in pairs of label then value.
   *
   * @throws ParseException If the text is not a value enumeration.
   */
  public List<LexicalItem> parseAskValueEnumerationPart() throws ParseException {
    pos = 0;
    List<LexicalItem> values = parsePairs();
    // Text after the last pair is rejected, for example "'a':'1' x".
    if (pos < text.length()) {
      throw error("Unexpected text in value enumeration", pos);
    }
    return values;
  }

  /**
   * Read plain text and editor variables up to the end of the text or one of the stop characters.
   *
   * @param stops Characters that end the items, outside nested editor variables.
   *
   * @return The items read.
   *
   * @throws ParseException If an editor variable is not well formed.
   */
  private List<LexicalItem> parseItems(String stops) throws ParseException {
    List<LexicalItem> items = new ArrayList<>();
    StringBuilder plain = new StringBuilder();
    // Stop characters only end items at this level. A nested "${...}" is consumed whole by
    // parseVariable, so its commas and quotes do not stop the outer value.
    while (pos < text.length() && stops.indexOf(text.charAt(pos)) == -1) {
      // A lone "$" or "{" stays plain text.
      if (text.startsWith(START, pos)) {
        if (plain.length() > 0) {
          items.add(new PlainText(plain.toString()));
          plain.setLength(0);
        }
        items.add(parseVariable());
      } else {
        plain.append(text.charAt(pos++));
      }
    }
    if (plain.length() > 0) {
      items.add(new PlainText(plain.toString()));
    }
    return items;
  }

  /**
   * Read one value up to one of the stop characters.
   *
   * @param stops Characters that end the value, outside nested editor variables.
   *
   * @return The single item read, a compound of several, or empty plain text.
   *
   * @throws ParseException If an editor variable is not well formed.
   */
  private LexicalItem parseItem(String stops) throws ParseException {
    List<LexicalItem> items = parseItems(stops);
    // An empty value, as in "${f(,x)}", becomes empty plain text rather than no item.
    if (items.isEmpty()) {
      return new PlainText("");
    }
    return items.size() == 1 ? items.get(0) : new CompoundLexicalItem(items);
  }

  /**
   * Read an editor variable starting at the current offset.
   *
   * @return The editor variable.
   *
   * @throws ParseException If it is not well formed.
   */
  private EditorVariable parseVariable() throws ParseException {
    int start = pos;
    pos += START.length();
    int nameEnd = pos;
    // The name ends at "(" or "}" only, so spaces and commas become part of it.
    while (nameEnd < text.length() && "(}".indexOf(text.charAt(nameEnd)) == -1) {
      nameEnd++;
    }
    // The error points at the "${" that started the variable.
    if (nameEnd == text.length()) {
      throw error("Unterminated editor variable", start);
    }
    String name = text.substring(pos, nameEnd);
    pos = nameEnd;
    EditorVariable variable = new EditorVariable(name, null);
    // "${ask}" without parentheses fails, since the message is required.
    if (AskEditorVariable.NAME.equals(name)) {
      // The message of an ask is required.
      expect('(');
      variable = parseAsk();
      expect(')');
    } else if (skip('(')) {
      variable = new EditorVariable(name, parseParams());
      expect(')');
    }
    expect('}');
    return variable;
  }

  /**
   * Read the parameters of an editor variable, separated by commas.
   *
   * @return The parameters.
   *
   * @throws ParseException If a nested editor variable is not well formed.
   */
  private List<LexicalItem> parseParams() throws ParseException {
    List<LexicalItem> params = new ArrayList<>();
    // "${f()}" yields one empty parameter, not none.
    params.add(parseItem(",)"));
    while (skip(',')) {
      // Spaces after a comma are skipped. Spaces before a comma or ")" stay in the parameter.
      skipSpaces();
      params.add(parseItem(",)"));
    }
    return params;
  }

  /**
   * Read the parts of an ask editor variable. A quoted part after the message is the default value, a part in
   * parentheses the value enumeration, a bare part right after the message the input type and a later bare part
   * the answer identifier.
   *
   * @return The ask editor variable.
   *
   * @throws ParseException If a part is missing, misplaced or not well formed.
   */
  private AskEditorVariable parseAsk() throws ParseException {
    LexicalItem message = parseQuoted();
    LexicalItem inputType = null;
    LexicalItem defaultValue = null;
    LexicalItem answerId = null;
    List<LexicalItem> values = new ArrayList<>();
    boolean pending = false;
    // 1 message, 2 input type, 3 value enumeration, 4 default value, 5 answer identifier
    int part = 1;
    while (skip(',')) {
      skipSpaces();
      int start = pos;
      int next;
      // A quoted part is always taken as the default value, never as the input type or answer
      // identifier.
      if (pos < text.length() && text.charAt(pos) == '\'') {
        next = 4;
        defaultValue = parseQuoted();
      } else if (skip('(')) {
        next = 3;
        // A quote right after "(" means label and value pairs. Otherwise the single item is kept
        // for expansion and parsing later.
        if (pos < text.length() && text.charAt(pos) == '\'') {
          values = parsePairs();
        } else {
          values.add(parseItem(")"));
          pending = true;
        }
        expect(')');
      } else if (part == 1) {
        next = 2;
        inputType = parseItem(",)");
      } else {
        next = 5;
        answerId = parseItem(",)");
      }
      // Parts must strictly advance. "'m', 'd', ('a':'1')" fails because 3 <= 4, and a repeated
      // part fails too.
      if (next <= part) {
        throw error("Misplaced part of ask editor variable", start);
      }
      part = next;
    }
    // With no enumeration, values is an empty list, never null.
    return new AskEditorVariable(message, inputType, values, defaultValue, answerId, pending);
  }

  /**
   * Read label and value pairs: <code>'label':'value'; 'label':'value'</code>.
   *
   * @return Labels and values, in pairs of label then value.
   *
   * @throws ParseException If a pair is not well formed.
   */
  private List<LexicalItem> parsePairs() throws ParseException {
    List<LexicalItem> values = new ArrayList<>();
    // At least one pair is read, and each label must have a value.
    do {
      skipSpaces();
      values.add(parseQuoted());
      expect(':');
      // Spaces are skipped only before a label, not around ':' or before ';'.
      values.add(parseQuoted());
    } while (skip(';'));
    return values;
  }

  /**
   * Read a single-quoted value, which may hold editor variables.
   *
   * @return The value.
   *
   * @throws ParseException If a quote is missing.
   */
  private LexicalItem parseQuoted() throws ParseException {
    expect('\'');
    // A quote cannot be escaped. Inside a nested editor variable it does not end the value.
    LexicalItem value = parseItem("'");
    expect('\'');
    return value;
  }

  /**
   * Skip the given character if it is at the current offset.
   *
   * @param c Character.
   *
   * @return <code>true</code> if it was skipped.
   */
  private boolean skip(char c) {
    if (pos < text.length() && text.charAt(pos) == c) {
      pos++;
      return true;
    }
    return false;
  }

  /**
   * Skip the given character, which must be at the current offset.
   *
   * @param c Character.
   *
   * @throws ParseException If it is not there.
   */
  private void expect(char c) throws ParseException {
    if (!skip(c)) {
      throw error("Expected \"" + c + "\"", pos);
    }
  }

  /**
   * Skip the spaces at the current offset.
   */
  private void skipSpaces() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
  }

  /**
   * Notify the listeners of an error.
   *
   * @param message What is wrong.
   * @param offset Where.
   *
   * @return The exception to throw.
   */
  private ParseException error(String message, int offset) {
    // Listeners hear of the error before it is thrown. Callers throw the returned exception.
    ParseException exception = new ParseException(message, offset);
    for (ErrorListener listener : errorListeners) {
      listener.error(exception);
    }
    return exception;
  }
}
