package com.valtevik.platform.integration;

/**
 * Follows the progress of a {@link RepositoryUpdater}.
 */
public interface ProgressTracker {

  /**
   * Called when the work starts.
   */
  void operationStarted();

  /**
   * Called when the work ends, also after a failure.
   */
  void operationEnded();

  /**
   * @param event A step of the work.
   */
  void eventHappened(ProgressEvent event);
}
