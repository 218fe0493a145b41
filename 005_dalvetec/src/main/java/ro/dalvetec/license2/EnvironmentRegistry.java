package ro.dalvetec.license2;

/**
 * Holds the licensing environment in use.
 */
public final class EnvironmentRegistry {

  /**
   * The environment in use, <code>null</code> for none.
   */
  private static volatile LicenseEnvironment environment;

  /**
   * Private constructor.
   */
  private EnvironmentRegistry() {
  }

  /**
   * Registers the environment in use.
   *
   * @param environment The environment.
   */
  public static void register(LicenseEnvironment environment) {
    // The field is volatile, so a registration made on one thread is seen by readers on others.
    // Passing null clears it.
    EnvironmentRegistry.environment = environment;
  }
}
