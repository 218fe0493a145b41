package ro.dalvetec.options;

/**
 * A callback used to notify a provider of the options changes.
 */
public interface OptionsCallback {
  /**
   * Apply the options.
   *
   * @param path The path to the option.
   * @param value The value.
   * @param canceled Whether the options were canceled.
   */
  public void applyOptions(
      String[] path,
      String value,
      boolean canceled);

  /**
   * Reset the provider.
   */
  public void reset();
}
