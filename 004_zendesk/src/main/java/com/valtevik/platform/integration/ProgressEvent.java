package com.valtevik.platform.integration;

/**
 * A step of the work of a {@link RepositoryUpdater}, told to a {@link ProgressTracker}.
 */
public class ProgressEvent {

  /**
   * Kept as given; null is not rejected.
   */
  private final String message;

  /**
   * @param message What happened.
   */
  public ProgressEvent(String message) {
    this.message = message;
  }

  /**
   * @return What happened.
   */
  public String getMessage() {
    return message;
  }
}
