package ro.dalvetec.util.editorvars.expander;

import ro.dalvetec.util.editorvars.parser.ParseException;

/**
 * Notified of the errors found while parsing editor variables.
 */
@FunctionalInterface
public interface ErrorListener {
  /**
   * An error was found.
   *
   * @param error The error, also thrown by the parser afterwards.
   */
  void error(ParseException error);
}
