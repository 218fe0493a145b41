package ro.dalvetec.annotations.api;

/**
 * Where the source of an API is published.
 */
public enum SourceType {
  /**
   * The source is not published.
   */
  PRIVATE
}
