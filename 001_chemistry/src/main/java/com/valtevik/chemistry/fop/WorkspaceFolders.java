package com.valtevik.chemistry.fop;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.File;

/**
 * Utility class to get the temp and cache directories where files might be
 * stored. Can be configured by using custom options.
 */
public class WorkspaceFolders {
  /**
   * Workspace options for Chemistry.
   */
  private OxygenPDFChemistryOptions options;

  /**
   * Constructor.
   * 
   * @param options Options.
   */
  public WorkspaceFolders(OxygenPDFChemistryOptions options) {
    this.options = options;
  }

  /**
   * Get the temp folder, create if missing.
   * 
   * @return The temp folder, created if missing.
   */
  public File getTempDirectory() {
    String folderName = "chemistry-temp";
    
    File result;
    
    // With no options or no workspace set, the folder goes under the JVM temp directory.
    if (options == null || options.getSecurityWorkspace() == null) {
      result = new File(System.getProperty("java.io.tmpdir"), folderName);
    } else {
      result = new File(options.getSecurityWorkspace(), folderName);
    }

    // mkdir creates only the last folder, and its result is ignored. The parent has to exist
    // already, so the returned folder may still be missing.
    result.mkdir();
    
    return result;
  }

  /**
   * Get the cache folder, create if missing.
   * @return The cache folder, created if missing.
   */
  public File getCacheDirectory() {
    String folderName = ".chemistry-cache";
    
    File result;
    
    if (options == null || options.getSecurityWorkspace() == null) {
      result = new File(System.getProperty("user.home"), folderName);
    } else {
      result = new File(options.getSecurityWorkspace(), folderName);
    }
    
    // mkdirs also creates any missing parents. Its result is ignored too.
    result.mkdirs();
    
    return result;
  }
}
