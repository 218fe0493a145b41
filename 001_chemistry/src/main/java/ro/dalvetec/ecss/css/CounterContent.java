package ro.dalvetec.ecss.css;

/**
 * A {@code counter(name, style)} (type 2) or {@code counters(name, separator, style)} (type 3).
 */
public class CounterContent extends StaticContent {
  private final String counterName;
  private final String listStyleType;
  /**
   * Must stay null for counter(), because getType reads it to tell the two functions apart.
   */
  private final String separator;

  /**
   * @param counterName   The counter name.
   * @param listStyleType The list style, such as decimal.
   * @param separator     The separator of counters(), {@code null} for counter().
   */
  public CounterContent(String counterName, String listStyleType, String separator) {
    this.counterName = counterName;
    this.listStyleType = listStyleType;
    this.separator = separator;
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
  public String getListStyleType() {
    return listStyleType;
  }

  /**
   * @return The separator of counters(), {@code null} for counter().
   */
  public String getSeparator() {
    return separator;
  }

  @Override
  public int getType() {
    // The separator alone decides the kind: null gives type 2, and any non-null separator gives
    // type 3.
    return separator == null ? 2 : 3;
  }
}
