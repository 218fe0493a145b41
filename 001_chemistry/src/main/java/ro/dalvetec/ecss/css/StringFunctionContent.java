package ro.dalvetec.ecss.css;

/**
 * A {@code string(name, position)}: the value of a running string.
 */
public class StringFunctionContent extends StaticContent {
  /**
   * Which assignment of the running string on a page is used.
   */
  public enum Position {
    /** The first assignment on the page. */
    FIRST,
    /** The value at the start of the page. */
    START,
    /** The last assignment on the page. */
    LAST,
    /** Empty on the page of the first assignment, else as start. */
    FIRST_EXCEPT
  }

  private final String name;
  /**
   * Stored as given; null is not checked here.
   */
  private final Position position;

  /**
   * @param name     The running string name.
   * @param position The position.
   */
  public StringFunctionContent(String name, Position position) {
    this.name = name;
    this.position = position;
  }

  /**
   * @return The running string name.
   */
  public String getName() {
    return name;
  }

  /**
   * @return The position.
   */
  public Position getPosition() {
    return position;
  }

  @Override
  public int getType() {
    // Code 10 is string() in the list of StaticContent; the position is read through getPosition.
    return 10;
  }
}
