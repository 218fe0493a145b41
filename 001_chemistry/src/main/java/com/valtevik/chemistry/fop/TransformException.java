package com.valtevik.chemistry.fop;

/**
 * Indicates that an exception has occurred in one of the conversion steps.
 */
public class TransformException extends Exception {

  /**
   *
   * @param text
   *          explanatory text
   * @param cause
   *          exception that caused the current one
   */
  public TransformException(String text, Throwable cause) {
    // The message and the cause are both kept so callers can report the underlying error.
    super(text, cause);
  }
}
