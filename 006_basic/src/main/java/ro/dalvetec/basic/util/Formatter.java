package ro.dalvetec.basic.util;

/**
 * Formats messages with placeholders.
 */
public class Formatter {

  /**
   * Private constructor.
   */
  private Formatter() {
  }

  /**
   * Replaces every occurrence of the key in the message with the value.
   * 
   * @param message The message, its text is taken with {@link String#valueOf(Object)}.
   * @param key The placeholder, for example "{0}".
   * @param value The value put in place of the key.
   * @return The formatted message.
   */
  public static String formatMessage(Object message, String key, String value) {
    return BasicTextUtil.formatMessage(String.valueOf(message), key, value);
  }
}
