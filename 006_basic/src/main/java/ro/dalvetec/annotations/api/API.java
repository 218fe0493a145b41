package ro.dalvetec.annotations.api;

/**
 * Marks a type with its kind of API and where its source is published.
 */
public @interface API {
  /**
   * @return The kind of API.
   */
  APIType type();

  /**
   * @return Where the source is published.
   */
  SourceType src();
}
