package ro.dalvetec.ecss.css;

/**
 * A {@code leader(pattern)}.
 */
public class LeaderContent extends StaticContent {
  private final String pattern;

  /**
   * @param pattern The text repeated to fill the line.
   */
  public LeaderContent(String pattern) {
    this.pattern = pattern;
  }

  /**
   * @return The text repeated to fill the line.
   */
  public String getPattern() {
    return pattern;
  }

  @Override
  public int getType() {
    // Code 6 is the leader in the list of StaticContent, and it must stay distinct.
    return 6;
  }
}
