package ro.dalvetec.ecss.css;

/**
 * A {@code target-counters(url, name, delimiter, style)}.
 */
public class TargetCountersContent extends TargetCounterContent {
  private final String delimiter;

  /**
   * @param urlFragment  The id of the target element.
   * @param counterName  The counter name.
   * @param delimiter    The text between the nested counter values.
   * @param counterStyle The list style.
   */
  public TargetCountersContent(String urlFragment, String counterName, String delimiter, String counterStyle) {
    // Reuses the target, name and style fields of target-counter(); only the delimiter is added
    // here.
    super(urlFragment, counterName, counterStyle);
    this.delimiter = delimiter;
  }

  /**
   * @return The text between the nested counter values.
   */
  public String getDelimiter() {
    return delimiter;
  }

  @Override
  public int getType() {
    // Must override the inherited 7, or a counters value would be taken for a single counter.
    return 8;
  }
}
