package ro.dalvetec.ecss.css;

/**
 * One item of generated content (the {@code content}, {@code string-set}, {@code bookmark-label}
 * values).
 */
public abstract class StaticContent {
  /**
   * @return The kind: 0 text, 1 URI, 2 counter, 3 counters, 5 label, 6 leader, 7 target counter,
   *         8 target counters, 9 content(), 10 string().
   */
  public abstract int getType();
}
