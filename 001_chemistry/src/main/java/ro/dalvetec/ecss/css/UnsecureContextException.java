package ro.dalvetec.ecss.css;

/**
 * A resource may not be reached from the context that refers to it.
 */
public class UnsecureContextException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * @param message The message.
   */
  public UnsecureContextException(String message) {
    // Unchecked, so callers need not declare or catch it.
    super(message);
  }
}
