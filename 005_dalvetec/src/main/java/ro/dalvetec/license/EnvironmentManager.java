/*
 * Lazily builds one shared manager whose constructor reads an "environment.oem" properties file
 * from the config directory, wraps it in a license environment and registers that environment. If
 * the file is absent or loading fails, the environment stays null. setInstance replaces the shared
 * manager, so later getInstance calls return the replacement.
 */
package ro.dalvetec.license;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.license2.EnvironmentRegistry;
import ro.dalvetec.license2.LicenseEnvironment;
import ro.dalvetec.util.FileLocations;

/**
 * License environment.
 * 
 *
 */
public class EnvironmentManager {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(EnvironmentManager.class.getName());
  /**
   * instance.
   */
  private static EnvironmentManager instance = null;
  /**
   * The environment.
   */
  protected LicenseEnvironment environment = null;

  /**
   * Get the instance.
   * @return The instance.
   */
  public static EnvironmentManager getInstance() {
    if (instance == null) {
      instance = new EnvironmentManager();
    }
    return instance;
  }
  
  /**
   * Set the instance.
   * @param instance The instance.
   */
  public static void setInstance(EnvironmentManager instance) {
    EnvironmentManager.instance = instance;
  }

  /**
   * Constructs the environment manager.
   */
  protected EnvironmentManager () {
    // Only the directory comes from FileLocations; the file name is fixed.
    File environmentFile = new File(FileLocations.getConfigDirectory(), "environment.oem");
    if(logger.isDebugEnabled()) {
      logger.debug("Environment file: " + environmentFile.getAbsolutePath() + " - " + environmentFile.exists());
    }
    if (environmentFile.exists()) {
      Properties prop = new Properties();
      try (FileInputStream in = new FileInputStream(environmentFile)) {
        prop.load(in);
        environment = new LicenseEnvironment(prop);
        if (logger.isDebugEnabled()) {
          logger.debug("Environment: " + environment);
        }
        // Registration runs only after the environment was built without error.
        EnvironmentRegistry.register(environment);
      } catch (Throwable t) {
        // Any failure is logged at debug level only; if registration throws, the environment field
        // is already set.
        logger.debug(t.toString(), t);
      }
    }
  }
  
  /**
   * Get the environment.
   * @return The environment.
   */
  public LicenseEnvironment getEnvironment() {
    // Null when no file existed or the environment could not be built.
    return environment;
  }
}
