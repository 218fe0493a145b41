package ro.dalvetec.util;

import java.io.File;

/**
 * Stand-in for the desktop editor's file locations: the configuration folder is the one named by
 * the system property <code>dalvetec.config.dir</code>, else <code>.dalvetec</code> in the user's
 * home folder.
 */
public class FileLocations {

  /**
   * Private constructor.
   */
  private FileLocations() {
  }

  /**
   * @return The configuration folder.
   */
  public static File getConfigDirectory() {
    String dir = System.getProperty("dalvetec.config.dir");
    return dir != null ? new File(dir) : new File(System.getProperty("user.home"), ".dalvetec");
  }
}
