package ro.dalvetec.basic.util;

/**
 * Thrown by {@link NumberParserUtil} when a text is not a number. It is a
 * {@link java.lang.NumberFormatException}, so callers that catch the standard type catch it too.
 */
public class NumberFormatException extends java.lang.NumberFormatException {

  /**
   * Constructor.
   * 
   * @param message The message.
   * @param cause The original exception.
   */
  public NumberFormatException(String message, Throwable cause) {
    super(message);
    initCause(cause);
  }
}
