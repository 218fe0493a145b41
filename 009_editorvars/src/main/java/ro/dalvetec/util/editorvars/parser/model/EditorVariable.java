package ro.dalvetec.util.editorvars.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An editor variable, identified by its name, with optional parameters.
 */
public class EditorVariable extends LexicalItem {
  /**
   * Name
   */
  private final String name;
  /**
   * Optional parameters.
   */
  private List<LexicalItem> params;
  
  /**
   * Constructor.
   * 
   * @param name Name.
   * @param params Parameters.
   */
  public EditorVariable(String name, List<LexicalItem> params) {
    super(Type.EDITOR_VARIABLE);
    this.name = name;
    this.params = params != null ? params : Collections.emptyList();
  }

  /**
   * Constructor
   * 
   * @param name Name
   * @param type Type.
   */
  protected EditorVariable(String name, Type type) {
    super(type);
    this.name = name;
    this.params = Collections.emptyList();
  }
  
  /**
   * @return Name.
   */
  public String getName() {
    return name;
  }

  /**
   * @return Parameters.
   */
  public List<LexicalItem> getParams() {
    // A fresh copy lets callers modify the list without touching this variable's parameters,
    // including the immutable empty list set when null is passed.
    return new ArrayList<LexicalItem>(params);
  }
  
  /**
   * Serialize parameters.
   *  
   * @return The string representation.
   */
  private String paramsToString() {
    StringBuilder stringBuilder = new StringBuilder();
    
    stringBuilder.append('(');
    
    for (LexicalItem param : params) {
      stringBuilder.append("\n    ").append(param);
    }
    
    stringBuilder.append("\n  )");
    
    return stringBuilder.toString();
  }

  
  
  @Override
  public String toString() {
    // Without parameters just the name is printed, e.g. '${name}'.
    return "'${" 
        + name
        + ((params != null && !params.isEmpty()) ? (paramsToString() + "\n") : "")
        + "}', type: " + getType();
  }

  @Override
  public String getStringValue() {
    // The string value is the name alone; parameters are left out.
    return getName();
  }
}
