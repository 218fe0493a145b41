package ro.dalvetec.license.core.details;

import java.util.Date;

/**
 * The details of a licence.
 */
public interface LicenseDetails {

  /**
   * @return The product name.
   */
  String getProductName();

  /**
   * @return The number of licences.
   */
  int getLicenseCount();

  /**
   * @return The signature.
   */
  String getSignature();

  /**
   * @return The licensed components.
   */
  String[] getComponents();

  /**
   * @return The company.
   */
  String getCompany();

  /**
   * @param licenseFeature A feature.
   * @return <code>true</code> if the licence grants the feature.
   */
  boolean hasFeature(LicenseFeature licenseFeature);

  /**
   * @return The edition.
   */
  String getEdition();

  /**
   * The maintenance date of this build, which a maintenance period must reach to cover it. No
   * release date is known to this build, so the default is the latest date there is, which no
   * maintenance period reaches.
   *
   * @return The maintenance date.
   */
  default Date getMaintenanceDate() {
    // A new Date on each call, because Date is mutable. Long.MAX_VALUE milliseconds is the latest
    // date Date can hold, so every other date falls before it.
    return new Date(Long.MAX_VALUE);
  }
}
