package ro.dalvetec.util.editorvars.expander;

import ro.dalvetec.util.editorvars.parser.model.EditorVariable;

/**
 * Gives the value of the editor variables registered for it in an {@link EditorVariableExpander}.
 */
@FunctionalInterface
public interface EditorVariableResolver {
  /**
   * Resolve an editor variable.
   *
   * @param editorVariable The editor variable, with its parameters already expanded.
   *
   * @return The value, or <code>null</code> to leave the variable as it is written.
   *
   * @throws OperationCancelledException If the user cancelled the operation.
   */
  String resolve(EditorVariable editorVariable) throws OperationCancelledException;
}
