package com.valtevik.zendesk;

/**
 * A problem met while publishing to a Zendesk Help Center.
 */
public class OxygenZendeskException extends Exception {

  /**
   * Fixed so serialized forms stay readable as long as the fields do not change.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message What went wrong.
   */
  public OxygenZendeskException(String message) {
    super(message);
  }

  /**
   * @param message What went wrong.
   * @param cause The cause.
   */
  public OxygenZendeskException(String message, Throwable cause) {
    super(message, cause);
  }
}
