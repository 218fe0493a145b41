package ro.dalvetec.util.editorvars.expander;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.util.editorvars.parser.EditorVariablesParser;
import ro.dalvetec.util.editorvars.parser.ParseException;
import ro.dalvetec.util.editorvars.parser.model.AskEditorVariable;
import ro.dalvetec.util.editorvars.parser.model.CompoundLexicalItem;
import ro.dalvetec.util.editorvars.parser.model.EditorVariable;
import ro.dalvetec.util.editorvars.parser.model.LexicalItem;
import ro.dalvetec.util.editorvars.parser.model.PlainText;

/**
 * Expands the editor variables found in a string (recursively expand EVs that are nested in EV's parameters).
 */
public class EditorVariableExpander {

  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LogManager.getLogger(EditorVariableExpander.class.getName());
  
  /**
   * Any editor variable name.
   */
  public static final String ANY_VARIABLE_NAME = "";

  /**
   * Map containing the expanders mapped to the corresponding editor variable name.
   * An expander is registered by calling {@link #register(String, EditorVariableResolver)} passing as
   * parameters the name of the editor variable and the resolver for the editor variable.
   * The name {@link #ANY_VARIABLE_NAME} is used to pass the resolver for all the editor variables.
   */
  private final Map<String, EditorVariableResolver> expanders = new HashMap<String, EditorVariableResolver>();

  /**
   * List of listeners to be notified of parsing errors.
   */
  private final List<ErrorListener> errorListeners = new ArrayList<ErrorListener>();

  /**
   * Add listener.
   *
   * @param errorListener The listener to add.
   */
  public void addErrorListener(ErrorListener errorListener) {
    errorListeners.add(errorListener);
  }

  /**
   * Remove listener.
   *
   * @param errorListener Listener to remove.
   */
  public void removeErrorListener(ErrorListener errorListener) {
    errorListeners.remove(errorListener);
  }

  /**
   * Register an expander for a specific editor variable name.
   *
   * @param editorVariableName The editor variable name for which the expander will be called.
   *                           The name {@link #ANY_VARIABLE_NAME} could be used to pass the resolver for all the
   *                           editor variables.
   * @param resolver           The resolver to be associated with the editor variable name {@code editorVariableName}.
   */
  public void register(String editorVariableName, EditorVariableResolver resolver) {
    // A later registration for the same name replaces the earlier one. Registering under
    // ANY_VARIABLE_NAME sets the fallback used for every name that has no resolver of its own.
    expanders.put(editorVariableName, resolver);
  }

  /**
   * Expand the editor variables from the given lexical items.
   * It parses the lexical items expanding the editor variables and serializing the expanded values.
   *
   * @param lexicalItems The lexical items to expand.
   *
   * @return The serialized and expanded value, non-<code>null</code>.
   *
   * @throws ParseException Thrown when there are problems parsing the contents.
   * @throws OperationCancelledException If the operation was cancelled.
   */
  protected String expand(List<LexicalItem> lexicalItems) throws ParseException, OperationCancelledException {
    // The items are expanded in order and their results are concatenated. An empty list gives an
    // empty string.
    StringBuilder stringBuilder = new StringBuilder();
    for (LexicalItem item : lexicalItems) {
      expandItem(stringBuilder, item);
    }
    return stringBuilder.toString();
  }

  /**
   * Expands the editor variables in the given string (recursively expand EVs that are nested in EV's parameters).
   *
   * @param expression Non-<code>null</code> expression to expand.
   *
   * @return The serialized and expanded value, non-<code>null</code>.
   *
   * @throws ParseException If any of the parsing exceptions occur.
   * @throws OperationCancelledException If the operation was cancelled.
   */
  public String expand(String expression) throws ParseException, OperationCancelledException {
    EditorVariablesParser editorVarsParser = new EditorVariablesParser(expression);
    // The expander's listeners are passed to every parser it creates, including the ones for
    // resolver output, so errors from nested expansions reach the same listeners.
    editorVarsParser.addErrorListeners(errorListeners);
    List<LexicalItem> items = editorVarsParser.parse();
    return expand(items);
  }

  /**
   * Iterate the editor variables in the given string (it recurses in the editor variable parameters also).
   *
   * @param expression Non-<code>null</code> expression to process.
   * @param visitor Non-<code>null</code> visitor to call for each encountered editor variable.
   *
   * @throws ParseException If any of the parsing error occur.
   */
  public void iterateEditorVariables(String expression, Consumer<EditorVariable> visitor) throws ParseException {
    EditorVariablesParser editorVarsParser = new EditorVariablesParser(expression);
    editorVarsParser.addErrorListeners(errorListeners);
    List<LexicalItem> items = editorVarsParser.parse();
    visit(items, visitor);
  }

  /**
   * Call the visitor for each <code>EditorVariable</code> found in the given lexical items.
   *
   * @param items   Lexical items.
   * @param visitor Visitor.
   */
  private static void visit(List<LexicalItem> items, Consumer<EditorVariable> visitor) {
    // Visiting goes depth first. A variable is passed to the visitor before the variables nested
    // in its parameters. Nothing is expanded or resolved here.
    items.stream()
            .forEach(ev -> {
              if (ev instanceof EditorVariable) {
                EditorVariable editorVariable = (EditorVariable) ev;
                visitor.accept(editorVariable);
                // getParams is assumed to be non-null for every variable met in the tree.
                visit(editorVariable.getParams(), visitor);
              } else if (ev instanceof CompoundLexicalItem) {
                // Variables inside mixed-text parameters, such as h in c${h}d, are visited too.
                visit(((CompoundLexicalItem) ev).getLexicalItems(), visitor);
              }
            });
  }

  /**
   * Expand the given editor variable.
   *
   * @param edVar Editor variable to expand.
   *
   * @return The expanded value. If no expander is registered for the given editor variable then the expanded value
   * will be the serialized value of the editor variable.
   *
   * @throws ParseException When there are problems parsing the contents.
   *
   * @throws OperationCancelledException If the operation was cancelled.
   */
  private String expandEditorVariable(EditorVariable edVar) throws ParseException, OperationCancelledException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("edVar " + edVar.getName());
    }

    // Recurse in variable parameters
    List<LexicalItem> params = edVar.getParams();
    // A null or empty parameter list is left as it is, and the original variable object is kept.
    if (params != null && !params.isEmpty()) {
      params = expandParameters(params);
      // The variable is rebuilt with its parameters already expanded to plain text, so the
      // resolver and the serializer see the final values rather than nested variables.
      edVar = new EditorVariable(edVar.getName(), params);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Expanded params " + edVar.getParams());
    }

    String expanded = null;
    EditorVariableResolver resolver = getExpander(edVar.getName());

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(edVar.getName() + ", resolver: " + resolver);
    }
    if (resolver == null) {
      // No resolver, keep the variable as it is
      expanded = EditorVariableUtil.serialize(edVar);
    } else {
      expanded = resolver.resolve(edVar);

      if (LOGGER.isDebugEnabled()) {
        // Values may contain credentials, so they are passed through the password filter before
        // being logged.
        LOGGER.debug("Expanded " + URLUtil.filterPasswords(String.valueOf(expanded)));
      }

      if (expanded != null) {
        // Recurse in expander result
        if (expanded.contains("${")) {
          // Resolver output is parsed and expanded again, so a resolver may return text that
          // itself holds editor variables. This only happens when the text contains "${"; other
          // results are returned unchanged.
          EditorVariablesParser parser = new EditorVariablesParser(expanded);
          parser.addErrorListeners(errorListeners);
          List<LexicalItem> newItems = parser.parse();
          expanded = expand(newItems);
        }
      } else {
        // Expander returned null, serialize initial value.
        expanded = EditorVariableUtil.serialize(edVar);
      }
    }

    return expanded;
  }

  /**
   * Get expander (the specific one or the one for any variable).
   *
   * @param varName Name of an editor variable for which an expander should be called.
   *
   * @return The expander for the given editor variable or the one for any variable if none found, {@code null} if
   *                            no expander has been found.
   */
  private EditorVariableResolver getExpander(String varName) {
    /* First try to see if there is an expander explicitly registered for this editor variable.
     If not, see if an expander is registered for any editor variable */
    EditorVariableResolver editorVariableResolver = expanders.get(varName);
    // An exact name registration takes priority over the ANY_VARIABLE_NAME fallback. With neither
    // registered, the result is null and the caller keeps the variable serialized.
    if (editorVariableResolver == null) {
      editorVariableResolver = expanders.get(EditorVariableExpander.ANY_VARIABLE_NAME);
    }
    return editorVariableResolver;
  }

  /**
   * Expand all parameters from an editor variable.
   *
   * @param params Parameters to expand.
   *
   * @return The expanded parameters.
   *
   * @throws ParseException             If any of the parsing exceptions occur.
   * @throws OperationCancelledException If the operation was cancelled.
   */
  private List<LexicalItem> expandParameters(List<LexicalItem> params) throws ParseException,
                                                                              OperationCancelledException {
    List<LexicalItem> newParams = new ArrayList<>(params.size());
    for (LexicalItem parameter : params) {
      // Expand each parameter to plain text.
      PlainText plainText = expandLexicalItem(parameter);
      newParams.add(plainText);
    }
    return newParams;
  }

  /**
   * Expand a lexical item to plain text. (Serialize the contained items)
   *
   * @param item Item to expand.
   *
   * @return The serialized and expanded value.
   *
   * @throws ParseException If any of the parsing exceptions occur.
   * @throws OperationCancelledException If the operation was cancelled.
   */
  private PlainText expandLexicalItem(LexicalItem item) throws ParseException, OperationCancelledException {
    StringBuilder expandedValue = new StringBuilder();
    expandItem(expandedValue, item);
    return new PlainText(expandedValue.toString());
  }

  /**
   * Expand a lexical item or recurse to expand contained items.
   *
   * @param collector   Collector for the expanded/serialized values.
   * @param lexicalItem Lexical item to expand.
   *
   * @throws ParseException If any of the parsing exceptions occur.
   * @throws OperationCancelledException If the operation was cancelled.
   */
  private void expandItem(StringBuilder collector, LexicalItem lexicalItem) throws ParseException,
                                                                                  OperationCancelledException {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Expand item: " + URLUtil.filterPasswords(String.valueOf(lexicalItem)));
    }
    if (lexicalItem.getType() == LexicalItem.Type.EDITOR_VARIABLE) {
      // And process its parameters
      EditorVariable edVar = (EditorVariable) lexicalItem;

      String expanded = expandEditorVariable(edVar);
      collector.append(expanded);

    } else if (lexicalItem.getType() == LexicalItem.Type.ASK_EDITOR_VARIABLE) {
      // If editor variable is ask expand it
      AskEditorVariable edVar = (AskEditorVariable) lexicalItem;

      String expanded = expandAskEditorVariable(edVar);
      collector.append(expanded);

    } else if (lexicalItem.getType() == LexicalItem.Type.PLAIN_TEXT) {
      // If plain text only serialize it
      collector.append(((PlainText) lexicalItem).getText());
    } else if (lexicalItem.getType() == LexicalItem.Type.COMPOUND_ITEM) {
      // Parts of a compound item are appended in order into the same collector, so their
      // expansions join without separators.
      List<LexicalItem> parts = ((CompoundLexicalItem) lexicalItem).getLexicalItems();
      for (LexicalItem part : parts) {
        // If nested recurse in nested item
        expandItem(collector, part);
      }
    } else if (LOGGER.isEnabled(Level.ERROR)) {
      // An item of an unknown type adds nothing to the output; it is only logged.
      LOGGER.error("Unexpected part in parameter " + lexicalItem.getType());
    }
  }
  
  /**
   * Check and expand the given lexical item.
   * @param lexicalItem Lexical item to expand.
   * @return The expanded lexical item or {@code null} if the parameter was {@code null}.
   * 
   * @throws ParseException If any of the parsing exceptions occur.
   * @throws OperationCancelledException If the operation was cancelled.
   */
  private LexicalItem checkAndExpandLexicalItem(LexicalItem lexicalItem) throws ParseException, OperationCancelledException {
    // Optional ASK attributes such as the input type, default value and answer id stay null, so
    // the serializer can still omit them.
    if (lexicalItem != null) {
      lexicalItem = expandLexicalItem(lexicalItem);
    }
    return lexicalItem;
  }

  /**
   * Expand the value of an ASK Editor Variable.<br>
   *   1. Process each attribute of the ASK Editor Variable, checking for nested EDs and expanding them.<br>
   *   2. If a resolver is found call it to retrieve the result based on the fully resolved ASK ED.<br>
   *   3. Expand the editor variables found in the result of the resolution.<br>
   *   4. If there isn't any resolver registered or it returns {@code null}, return the serialized ASK Editor
   * Variable, where nested ED's were expanded.
   *
   * @param askEdVar Ask Editor Variable to be expanded.
   *
   * @return The value of the asked variable.
   *
   * @throws ParseException If any of the parsing exceptions occur.
   * @throws OperationCancelledException If the operation was cancelled.
   */
  private String expandAskEditorVariable(AskEditorVariable askEdVar) throws ParseException,
                                                                         OperationCancelledException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Expand ask: " + URLUtil.filterPasswords(String.valueOf(askEdVar)));
    }

    LexicalItem message = checkAndExpandLexicalItem(askEdVar.getMessage());
    LexicalItem type = checkAndExpandLexicalItem(askEdVar.getInputType());
    Iterable<LexicalItem> valueEnumeration = askEdVar.getValueEnumeration();
    
    if (askEdVar.hasPendingValue()) {
      try {
        // A pending enumeration arrives as a single item that is expanded to text and then parsed
        // as the enumeration part, so only the first element is read. If that parse fails, the
        // whole ASK is returned serialized as it was, with no parameters expanded and no resolver
        // called.
        valueEnumeration = checkAndExpandPendingAskValueEnum(valueEnumeration.iterator().next());
      } catch (ParseException ex) {
        // We have a pending expandable ED, we don't know the result of the expansion for the moment, we leave it like
        // that, without expanding because we will recurse in the editor variable expander and we will loop everything...
        return EditorVariableUtil.serialize(askEdVar);
      }
    }
    // Expand each item of the value enumeration
    List<LexicalItem> expandedVE = new ArrayList<>();
    Iterator<LexicalItem> iterator = valueEnumeration.iterator();
    while (iterator.hasNext()) {
      // Each enumeration element, label or value, is expanded to plain text on its own. The
      // label/value order is preserved.
      LexicalItem lexicalItem = checkAndExpandLexicalItem(iterator.next());
      expandedVE.add(lexicalItem);
    }
    valueEnumeration = expandedVE;

    LexicalItem defaultValue = checkAndExpandLexicalItem(askEdVar.getDefaultValue());
    LexicalItem answerId = checkAndExpandLexicalItem(askEdVar.getAnswerId());

    // Create an ASK ED with expanded parameters
    askEdVar = new AskEditorVariable(message, type, valueEnumeration, defaultValue, answerId);

    String expanded = null;

    EditorVariableResolver expander = getExpander(askEdVar.getName());
    if (expander == null) {
      // The ASK is looked up by its own name. If neither a specific resolver nor the fallback
      // exists, it is serialized with its expanded attributes.
      expanded = EditorVariableUtil.serialize(askEdVar);
    } else {
      expanded = expander.resolve(askEdVar);

      if (expanded != null) {
        // Recurse in expander result
        EditorVariablesParser parser = new EditorVariablesParser(expanded);
        parser.addErrorListeners(errorListeners);
        List<LexicalItem> newItems = parser.parse();
        expanded = expand(newItems);
      } else {
        // Expander returned null
        expanded = EditorVariableUtil.serialize(askEdVar);
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("ASK result: " + URLUtil.filterPasswords(String.valueOf(expanded)));
    }
    return expanded;
  }
  
  /**
   * Check and expand a pending ASK ED value enum.
   * 
   * @param pending Pending ASK ED value enumeration.
   * @return The expanded value enumeration. 
   * @throws ParseException If the expanded value cannot be parsed.
   * @throws OperationCancelledException If the operation was cancelled.
   */
  private List<LexicalItem> checkAndExpandPendingAskValueEnum(LexicalItem pending) throws ParseException, OperationCancelledException {
    StringBuilder expandedValue = new StringBuilder();
    // The pending item is first expanded fully to text; only that text is then parsed as an
    // enumeration.
    expandItem(expandedValue, pending);
    
    // Then, let's try to iterate the expanded value
    EditorVariablesParser parser = new EditorVariablesParser(expandedValue.toString());
    parser.addErrorListeners(errorListeners);
    return parser.parseAskValueEnumerationPart();
  }

}
