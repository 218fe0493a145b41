/*
 * Tests EditorVariableExpander through its public calls: registering resolvers by name, expanding
 * text, listing the variables of a text, and reporting malformed text to error listeners. JUnit
 * creates a new test instance for each test method by default, so each test starts with an empty
 * expander.
 */
package ro.dalvetec.util.editorvars.expander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ro.dalvetec.util.editorvars.parser.ParseException;
import ro.dalvetec.util.editorvars.parser.model.AskEditorVariable;

class EditorVariableExpanderTest {

  private final EditorVariableExpander expander = new EditorVariableExpander();

  @Test
  void expandsRegisteredVariablesInnermostFirst() throws Exception {
    expander.register("user", v -> "John");
    expander.register("city", v -> "paris");
    expander.register("upper", v -> v.getParams().get(0).getStringValue().toUpperCase());
    expander.register("home", v -> "${city}/${user}");
    expander.register("none", v -> null);
    // Inner variables resolve first: ${city} gives "paris", then upper turns it into "PARIS". The
    // "${city}/${user}" that home returns is expanded again into "paris/John". ${unknown(...)}
    // keeps its written form, but its parameter is still expanded. A resolver that returns null
    // leaves ${none(a)} as written.
    assertEquals("Hello John, PARIS! paris/John ${unknown(x, PARIS)} ${none(a)}",
        expander.expand("Hello ${user}, ${upper(${city})}! ${home} ${unknown(x, ${upper(${city})})} ${none(a)}"));
  }

  @Test
  void fallbackResolverServesUnregisteredNames() throws Exception {
    expander.register("a", v -> "A");
    // The resolver under ANY_VARIABLE_NAME handles only names with no resolver of their own, so
    // "a" still gives "A" while b(1) gives "<b>".
    expander.register(EditorVariableExpander.ANY_VARIABLE_NAME, v -> "<" + v.getName() + ">");
    assertEquals("A <b>", expander.expand("${a} ${b(1)}"));
  }

  @Test
  void listsVariablesInParametersAndAsks() throws Exception {
    List<String> names = new ArrayList<>();
    expander.iterateEditorVariables("${f(a, ${g(b)}, c${h}d)} ${ask('Pick ${user}', radio, ('x':'${x}'), 'a', id)}",
        v -> names.add(v.getName()));
    // Names come outer first, left to right: f, then g and h from its parameters, then ask, then
    // user from its message and x from its enumeration.
    assertEquals(List.of("f", "g", "h", "ask", "user", "x"), names);
  }

  @Test
  void asksWithExpandedPartsAndPendingEnumeration() throws Exception {
    expander.register("user", v -> "John");
    expander.register("values", v -> "'x':'X'; 'y':'${user}'");
    List<String> seen = new ArrayList<>();
    expander.register("ask", v -> {
      AskEditorVariable ask = (AskEditorVariable) v;
      seen.add(ask.getMessage().getStringValue() + "|" + ask.getInputType().getStringValue());
      ask.getValueEnumeration().forEach(i -> seen.add(i.getStringValue()));
      seen.add(ask.getDefaultValue().getStringValue() + "|" + ask.getAnswerId().getStringValue());
      return "${user}!";
    });
    // By the time the ask resolver runs, its parts are already expanded. ${values} is split into
    // the items x, X, y and John, and the "${user}!" the resolver returns is expanded to "John!".
    assertEquals("John!", expander.expand("${ask('Pick ${user}', radio, (${values}), 'y', pick)}"));
    assertEquals(List.of("Pick John|radio", "x", "X", "y", "John", "y|pick"), seen);

    // An enumeration whose expansion is no enumeration leaves the whole ask as written.
    String unresolved = "${ask('Pick', combobox, (${unknown}), 'b')}";
    assertEquals(unresolved, expander.expand(unresolved));

    expander.register("ask", v -> {
      throw new OperationCancelledException("cancelled");
    });
    // An OperationCancelledException thrown by a resolver propagates out of expand.
    assertThrows(OperationCancelledException.class, () -> expander.expand("a ${ask('m')}"));
  }

  @Test
  void unresolvedTextRoundTrips() throws Exception {
    String text = "$ { } ${a} ${f(a, ${g(b, ${h})}, c${h}d)} ${f()} "
        + "${ask('Pick ${u}', combobox, ('a':'A'; 'b${c}':''), 'a', id)} ${ask('m', ${t}, (${v}), 'd')}";
    // With no resolvers registered, text comes back unchanged, including the stray "$ { }", nested
    // parameters, empty parentheses and both ask forms.
    assertEquals(text, expander.expand(text));
  }

  @Test
  void malformedTextIsReportedAndThrown() {
    List<String> errors = new ArrayList<>();
    expander.addErrorListener(e -> errors.add(e.getMessage()));
    String[] malformed = {"x ${broken", "${f(a", "${f(a)", "${ask}", "${ask(m)}", "${ask('m)}",
        "${ask('m', ('a'))}", "${ask('m', 'd', (${v}))}", "${ask('m', t, u, v)}"};
    for (String text : malformed) {
      assertThrows(ParseException.class, () -> expander.expand(text), text);
    }
    // Each malformed text calls the listener exactly once, and "x ${broken" is reported at offset
    // 2, where "${" starts.
    assertEquals(malformed.length, errors.size());
    assertEquals("Unterminated editor variable at offset 2", errors.get(0));
  }
}
