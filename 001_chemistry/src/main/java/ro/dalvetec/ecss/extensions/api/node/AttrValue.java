package ro.dalvetec.ecss.extensions.api.node;

/**
 * An attribute value, held as escaped XML attribute text.
 */
public class AttrValue {
  private final String value;

  /**
   * @param value The escaped value.
   */
  public AttrValue(String value) {
    // Neither escaped nor checked here. Callers pass escaped text, because TreeElement.write emits
    // it verbatim.
    this.value = value;
  }

  /**
   * @return The escaped value.
   */
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}
