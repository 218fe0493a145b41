package org.json;

/**
 * Stand-in replacing org.json's JSONException: the unchecked error of the JSON classes in this
 * package.
 */
public class JSONException extends RuntimeException {

  /**
   * Constructor.
   * 
   * @param message The error message.
   * @param cause The cause.
   */
  public JSONException(String message, Throwable cause) {
    super(message, cause);
  }
}
