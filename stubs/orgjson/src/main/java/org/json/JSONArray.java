package org.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in replacing org.json's JSONArray, with only the members the converter calls. The writing
 * is handed on to Jackson.
 */
public class JSONArray {

  /**
   * The items, in order.
   */
  private final List<?> list;

  /**
   * Constructor.
   * 
   * @param list The items of the array, which may be maps, lists, scalars or null.
   */
  public JSONArray(List<?> list) {
    this.list = new ArrayList<>(list);
  }

  /**
   * Writes this array as JSON text.
   * 
   * @param indentSpaces The number of spaces a nesting level is indented by. When 0 and not using
   *          tabs, the text is written on one line.
   * @param unused A flag this stand-in ignores.
   * @param useTabs Indent each nesting level with one tab instead of spaces.
   * @return The JSON text.
   */
  public String toString(int indentSpaces, boolean unused, boolean useTabs) {
    return JSONObject.write(list, indentSpaces, useTabs);
  }
}
