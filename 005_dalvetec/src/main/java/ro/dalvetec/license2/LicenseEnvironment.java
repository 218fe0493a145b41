package ro.dalvetec.license2;

import java.util.Properties;

/**
 * The licensing environment of an OEM distribution, read from its properties.
 */
public class LicenseEnvironment {

  /**
   * The environment properties.
   */
  private final Properties properties;

  /**
   * Constructor.
   *
   * @param properties The environment properties.
   */
  public LicenseEnvironment(Properties properties) {
    this.properties = properties;
  }

  @Override
  public String toString() {
    // Gives the Properties form, e.g. "{Vendor=Test OEM}", which LicenseUtilTest compares with.
    return properties.toString();
  }
}
