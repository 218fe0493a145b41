package ro.dalvetec.util.editorvars.expander;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.util.editorvars.parser.model.AskEditorVariable;
import ro.dalvetec.util.editorvars.parser.model.CompoundLexicalItem;
import ro.dalvetec.util.editorvars.parser.model.EditorVariable;
import ro.dalvetec.util.editorvars.parser.model.LexicalItem;

/**
 * Utility class for dealing with Editor Variables.
 */
public final class EditorVariableUtil {
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LogManager.getLogger(EditorVariableUtil.class.getName());
  
  /**
   * Prevent class instantiation.
   */
  private EditorVariableUtil() {
    // Prevent class instantiation.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Serialize the given editor variable <code>EditorVariable</code>.
   * If the editor variable is of type <code>AskEditorVariable</code> then the prompt message
   * and the default value are quoted.
   * 
   * @param edVar Editor variable to serialize.
   * @return <code>String</code> representation of the given editor variable <code>edVar</code>.
   */
  public static String serialize(EditorVariable edVar) {
    StringBuilder stringBuilder = new StringBuilder("${").append(edVar.getName());
    if (edVar.getType() == LexicalItem.Type.ASK_EDITOR_VARIABLE) {
      // An ASK type on a class other than AskEditorVariable has no parameter form here. Only
      // "${name}" is written, and a warning is logged with a stack trace.
      if (edVar instanceof AskEditorVariable) {
        serializeAskEditorVariableParams((AskEditorVariable) edVar, stringBuilder);
      } else if (LOGGER.isEnabled(Level.WARN)) {
        LOGGER.warn("Unhandled \"ask\" editor variable type: " + edVar.getClass(), new Exception());
      }
    } else {
      // All other cases
      List<LexicalItem> params = edVar.getParams();
      // A variable with no parameters is written without parentheses, as "${name}" rather than
      // "${name()}".
      if (params != null && !params.isEmpty()) {
        stringBuilder.append('(');
        serializeParams(params, stringBuilder);
        stringBuilder.append(')');
      }
    }
    stringBuilder.append('}');

    return stringBuilder.toString();
  }

  /**
   * Serialize Editor Variable parameters (including nested Editor Variables).
   *
   * @param params List of Editor Variable parameters to be serialized.
   * 
   * @param stringBuilder Editor Variable serialization.
   */
  private static void serializeParams(List<LexicalItem> params, StringBuilder stringBuilder) {
    for (int i = 0; i < params.size(); i++) {
      LexicalItem li = params.get(i);
      // Parameters are separated by ", ". For example, params a and b serialize as "${name(a,
      // b)}".
      if (i > 0) {
        stringBuilder.append(", ");
      }

      serialize(li, stringBuilder);
    }
  }

  /**
   * Serialize Editor Variable parameter (including nested Editor Variables).
   *
   * @param li Editor Variable parameter to be serialized.
   * 
   * @param stringBuilder Editor Variable serialization.
   */
  private static void serialize(LexicalItem li, StringBuilder stringBuilder) {
    if (li instanceof EditorVariable) {
      // Nested variables are serialized recursively, so unresolved inner variables keep their
      // "${...}" syntax inside the outer one.
      stringBuilder.append(serialize((EditorVariable) li));
    } else if (li instanceof CompoundLexicalItem) {
      CompoundLexicalItem cli = (CompoundLexicalItem) li;
      List<LexicalItem> lexicalItems = cli.getLexicalItems();
      for (LexicalItem lexicalItem : lexicalItems) {
        serialize(lexicalItem, stringBuilder);
      }
    } else {
      // Plain items are written as their string value without added quoting. Quotes come only from
      // the ASK serializer.
      stringBuilder.append(li.getStringValue());
    }
  }

  /**
   * Serialize the <code>ASK</code> editor variable.
   *
   * @param ask <code>ASK</code> editor variable to be serialized.
   * @param stringBuilder Editor Variable serialization.
   */
  private static void serializeAskEditorVariableParams(AskEditorVariable ask, StringBuilder stringBuilder) {
    // The ASK Editor Variable takes up to 5 parameters. 
    // NOTE: the order of the parameters is important!
    // 1. prompt message
    // 2. input type
    // 3. text values-labels enumeration
    // 4. default value
    // 5. answer identifier

    stringBuilder.append("('");
    // 1. Serialize prompt message.
    serialize(ask.getMessage(), stringBuilder);
    // The message is always written and quoted, even if it is empty. The optional parts follow
    // only when present, and the parameter order must stay fixed.
    stringBuilder.append('\'');

    // 2. Serialize input type, if set.
    if (ask.getInputType() != null) {
      stringBuilder.append(", ");
      serialize(ask.getInputType(), stringBuilder);
    }

    // 3. Serialize value-labels enumeration
    serializeAskLabelValueEnumeration(ask, stringBuilder);

    // 4. Serialize text default value, if any.
    if (ask.getDefaultValue() != null) {
      // The default value is quoted, as the message is, while the input type and answer id are
      // written bare.
      stringBuilder.append(", '");
      serialize(ask.getDefaultValue(),stringBuilder);
      stringBuilder.append('\'');
    }

    // 5. Serialize answer identifier
    if (ask.getAnswerId() != null) {
      stringBuilder.append(", ");
      serialize(ask.getAnswerId(), stringBuilder);
    }

    stringBuilder.append(')');
  }

  /**
   * Serialize the value-label enumeration (pending or not).
   *
   * @param ask                          <code>ASK</code> editor variable
   *                                     containing the <code>value-label</code> enumeration.
   * @param stringBuilder                Editor Variable serialization.
   */
  private static void serializeAskLabelValueEnumeration(AskEditorVariable ask, StringBuilder stringBuilder) {
    Iterable<LexicalItem> valueEnumeration = ask.getValueEnumeration();
    Iterator<LexicalItem> iterator = valueEnumeration.iterator();
    
    // An empty, non-pending enumeration writes nothing, so no empty "()" appears.
    if (!ask.hasPendingValue() && iterator.hasNext()) {
      stringBuilder.append(", (");
      // Non-pending enum
      while (iterator.hasNext()) {
        // Label
        LexicalItem lexicalItem = iterator.next();
        stringBuilder.append('\'');
        serialize(lexicalItem, stringBuilder);
        // Items are read in pairs of label then value, and each pair is written as
        // 'label':'value'. For example, items a, 1, b, 2 give "('a':'1'; 'b':'2')".
        stringBuilder.append("':'");

        // An odd final label still gets an empty quoted value, for example 'c':''.
        if (iterator.hasNext()) {
          serialize(iterator.next(), stringBuilder);
        }
        stringBuilder.append('\'');

        if (iterator.hasNext()) {
          stringBuilder.append("; ");
        }
      }
      stringBuilder.append(')');
    } else if (ask.hasPendingValue()) {
      // Pending enum
      stringBuilder.append(", (");
      // A pending enumeration holds a single unparsed item. It is written inside the parentheses
      // as it is, with no quotes or label/value pairing.
      LexicalItem lexicalItem = iterator.next();
      serialize(lexicalItem, stringBuilder);
      stringBuilder.append(')');
    }
  }
}
