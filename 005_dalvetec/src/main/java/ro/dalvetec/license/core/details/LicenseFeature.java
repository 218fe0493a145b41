package ro.dalvetec.license.core.details;

/**
 * The features a licence can grant. None is known to this build.
 */
public enum LicenseFeature {
}
