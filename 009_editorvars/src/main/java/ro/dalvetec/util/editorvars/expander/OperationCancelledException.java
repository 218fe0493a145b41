package ro.dalvetec.util.editorvars.expander;

/**
 * Thrown by a resolver when the user cancels the operation, for example an ask dialog.
 */
public class OperationCancelledException extends Exception {
  /**
   * Constructor.
   *
   * @param message Message.
   */
  public OperationCancelledException(String message) {
    // A checked exception, so every caller of resolve must handle cancellation.
    super(message);
  }
}
