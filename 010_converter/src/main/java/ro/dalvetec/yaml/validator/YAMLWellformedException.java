package ro.dalvetec.yaml.validator;

/**
 * Thrown when a YAML content is not well-formed.
 */
public class YAMLWellformedException extends Exception {

  /**
   * The 1-based line of the problem, -1 when not known.
   */
  private final int line;

  /**
   * The 1-based column of the problem, -1 when not known.
   */
  private final int column;

  /**
   * Constructor.
   * 
   * @param message The problem.
   * @param line The 1-based line of the problem, -1 when not known.
   * @param column The 1-based column of the problem, -1 when not known.
   * @param cause The parser error.
   */
  public YAMLWellformedException(String message, int line, int column, Throwable cause) {
    // The message is only the problem text; the position is kept apart so callers can format it.
    super(message, cause);
    this.line = line;
    this.column = column;
  }

  /**
   * @return The 1-based line of the problem, -1 when not known.
   */
  public int getLine() {
    return line;
  }

  /**
   * @return The 1-based column of the problem, -1 when not known.
   */
  public int getColumn() {
    return column;
  }
}
