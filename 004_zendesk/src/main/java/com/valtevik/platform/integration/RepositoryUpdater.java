package com.valtevik.platform.integration;

import java.io.File;
import java.util.List;

/**
 * A plug-in of the publishing platform that publishes a folder of output files to a repository.
 * The platform shows the parameters, collects their values into {@link Settings} and calls
 * {@link #updateRepository(File, Settings, ErrorHandler, ProgressTracker)}.
 */
public interface RepositoryUpdater {

  /**
   * @return The parameters the platform asks the user for.
   */
  List<Parameter> getAvailableParameters();

  /**
   * Publishes the files of a folder to the repository.
   * 
   * @param baseDir The folder with the files to publish.
   * @param settings The values of the parameters.
   * @param errorHandler Receives the problems, may be <code>null</code>.
   * @param progressTracker Receives the progress, may be <code>null</code>.
   */
  void updateRepository(File baseDir, Settings settings, ErrorHandler errorHandler, ProgressTracker progressTracker);
}
