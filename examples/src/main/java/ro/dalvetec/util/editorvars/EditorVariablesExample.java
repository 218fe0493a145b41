package ro.dalvetec.util.editorvars;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ro.dalvetec.util.editorvars.expander.EditorVariableExpander;
import ro.dalvetec.util.editorvars.expander.OperationCancelledException;
import ro.dalvetec.util.editorvars.parser.ParseException;
import ro.dalvetec.util.editorvars.parser.model.AskEditorVariable;
import ro.dalvetec.util.editorvars.parser.model.LexicalItem;

/**
 * Lists and expands the editor variables of a text.
 * <p>
 * Arguments: the text, then <code>name=value</code> pairs that register a resolver for each name. The resolver
 * <code>upper</code> gives its first parameter in upper case, and <code>${ask(...)}</code> reads its answer from
 * standard input (an empty line gives the default value, the end of the input cancels).
 */
public class EditorVariablesExample {

  /**
   * Entry point.
   *
   * @param args The text, then <code>name=value</code> pairs.
   *
   * @throws IOException If standard input cannot be read.
   */
  public static void main(String[] args) throws IOException {
    if (args.length == 0) {
      System.err.println("Usage: EditorVariablesExample TEXT [NAME=VALUE]...");
      System.exit(2);
    }
    EditorVariableExpander expander = new EditorVariableExpander();
    for (int i = 1; i < args.length; i++) {
      // The limit of 2 splits at the first "=" only, so values may contain "="; a bare name
      // resolves to "".
      String[] pair = args[i].split("=", 2);
      // A separate final local, so each lambda captures its own value.
      String value = pair.length > 1 ? pair[1] : "";
      expander.register(pair[0], v -> value);
    }
    // With no parameters, upper gives "".
    expander.register("upper", v -> v.getParams().isEmpty() ? "" : v.getParams().get(0).getStringValue().toUpperCase());
    // One reader is shared by all asks, so each ask takes the next line of input.
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    expander.register("ask", v -> ask((AskEditorVariable) v, in));
    try {
      List<String> names = new ArrayList<>();
      // Names are listed before expanding, so they are printed before any ask reads input.
      expander.iterateEditorVariables(args[0], v -> names.add(v.getName()));
      System.out.println("Variables: " + String.join(", ", names));
      System.out.println(expander.expand(args[0]));
    } catch (ParseException e) {
      System.err.println("Parse error: " + e.getMessage());
      System.exit(1);
    } catch (OperationCancelledException e) {
      System.err.println("Cancelled: " + e.getMessage());
      System.exit(1);
    }
  }

  /**
   * Ask the user on the console.
   *
   * @param ask The ask editor variable, with its parts expanded.
   * @param in Standard input.
   *
   * @return The answer.
   *
   * @throws OperationCancelledException At the end of the input.
   */
  private static String ask(AskEditorVariable ask, BufferedReader in) throws OperationCancelledException {
    List<String> values = new ArrayList<>();
    Iterator<LexicalItem> items = ask.getValueEnumeration().iterator();
    // Items alternate label and value; a label with no value after it gets "".
    while (items.hasNext()) {
      String label = items.next().getStringValue();
      values.add(label + "=" + (items.hasNext() ? items.next().getStringValue() : ""));
    }
    // The default value is null when the ask has none.
    String defaultValue = ask.getDefaultValue() != null ? ask.getDefaultValue().getStringValue() : "";
    System.out.println(ask.getMessage().getStringValue() + (values.isEmpty() ? "" : " " + values)
        + (defaultValue.isEmpty() ? "" : " [" + defaultValue + "]"));
    try {
      String answer = in.readLine();
      // readLine gives null at the end of the input, and that cancels the whole expansion.
      if (answer == null) {
        throw new OperationCancelledException("no answer for '" + ask.getMessage().getStringValue() + "'");
      }
      // An empty line selects the default value.
      return answer.isEmpty() ? defaultValue : answer;
    } catch (IOException e) {
      // ask declares only OperationCancelledException, so read errors are wrapped unchecked.
      throw new UncheckedIOException(e);
    }
  }
}
