package ro.dalvetec.ecss.extensions.api;

/**
 * Common base of the document elements and of the pseudo-elements (before, after, marker...).
 */
public interface AuthorElementBaseInterface {
  /**
   * @return The qualified name of an element, or the name of a pseudo-element, such as "before".
   */
  String getName();
}
