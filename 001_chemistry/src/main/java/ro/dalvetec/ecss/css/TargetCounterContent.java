package ro.dalvetec.ecss.css;

/**
 * A {@code target-counter(url, name, style)}.
 */
public class TargetCounterContent extends StaticContent {
  private final String urlFragment;
  private final String counterName;
  private final String counterStyle;

  /**
   * @param urlFragment  The id of the target element.
   * @param counterName  The counter name.
   * @param counterStyle The list style.
   */
  public TargetCounterContent(String urlFragment, String counterName, String counterStyle) {
    this.urlFragment = urlFragment;
    this.counterName = counterName;
    this.counterStyle = counterStyle;
  }

  /**
   * @return The id of the target element.
   */
  public String getUrlFragment() {
    return urlFragment;
  }

  /**
   * @return The counter name.
   */
  public String getCounterName() {
    return counterName;
  }

  /**
   * @return The list style.
   */
  public String getCounterStyle() {
    return counterStyle;
  }

  @Override
  public int getType() {
    // TargetCountersContent extends this class and returns 8, so instanceof matches both; tell
    // them apart with getType.
    return 7;
  }
}
