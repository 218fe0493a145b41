package ro.dalvetec.basic.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits texts holding lists of items.
 */
public class StringListUtil {

  /**
   * Private constructor.
   */
  private StringListUtil() {
  }

  /**
   * Splits a separated list of items.
   * 
   * @param text The text, may be <code>null</code>.
   * @param trim <code>true</code> to trim the items.
   * @param keepEmpty <code>true</code> to keep the empty items.
   * @param separators The separator characters, <code>null</code> for a comma.
   * @return The items, never <code>null</code>.
   */
  public static List<String> extractStringList(String text, boolean trim, boolean keepEmpty, String separators) {
    List<String> items = new ArrayList<>();
    if (text != null) {
      String seps = separators == null ? "," : separators;
      StringBuilder item = new StringBuilder();
      for (int i = 0; i <= text.length(); i++) {
        if (i == text.length() || seps.indexOf(text.charAt(i)) != -1) {
          String value = trim ? item.toString().trim() : item.toString();
          if (keepEmpty || !value.isEmpty()) {
            items.add(value);
          }
          item.setLength(0);
        } else {
          item.append(text.charAt(i));
        }
      }
    }
    return items;
  }
}
