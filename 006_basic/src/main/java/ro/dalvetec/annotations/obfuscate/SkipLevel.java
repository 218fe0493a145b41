package ro.dalvetec.annotations.obfuscate;

/**
 * The visibility from which members keep their names when obfuscating.
 */
public enum SkipLevel {
  /**
   * Nothing said.
   */
  NOT_SPECIFIED,
  /**
   * Public members keep their names.
   */
  PUBLIC,
  /**
   * All members, private ones included, keep their names.
   */
  PRIVATE
}
