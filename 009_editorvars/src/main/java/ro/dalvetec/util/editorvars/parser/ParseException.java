package ro.dalvetec.util.editorvars.parser;

/**
 * Thrown when a text does not follow the editor variables syntax.
 */
public class ParseException extends Exception {
  /**
   * Offset in the parsed text where the error was found.
   */
  private final int offset;

  /**
   * Constructor.
   *
   * @param message What is wrong.
   * @param offset Offset in the parsed text where the error was found.
   */
  public ParseException(String message, int offset) {
    // The offset is appended to the message, for example "Expected ")" at offset 7".
    super(message + " at offset " + offset);
    this.offset = offset;
  }

  /**
   * @return Offset in the parsed text where the error was found.
   */
  public int getOffset() {
    return offset;
  }
}
