package com.valtevik.platform.integration;

/**
 * Receives the problems met by a {@link RepositoryUpdater}, by severity.
 */
public interface ErrorHandler {

  /**
   * @param ex A problem after which the work goes on unharmed.
   */
  void warn(Exception ex);

  /**
   * @param ex A problem that spoiled one part of the work.
   */
  void error(Exception ex);

  /**
   * @param ex A problem that stopped the work.
   */
  void fatal(Exception ex);
}
