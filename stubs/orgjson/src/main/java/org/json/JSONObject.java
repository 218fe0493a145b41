package org.json;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.core.util.Separators;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Stand-in replacing org.json's JSONObject, with only the members the converter calls. Unlike the
 * published org.json it keeps the map's key order and its null values. The writing is handed on to
 * Jackson.
 */
public class JSONObject {

  /**
   * Writes the JSON, dates as ISO-8601 text.
   */
  private static final ObjectMapper MAPPER =
      new ObjectMapper().disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

  /**
   * The entries, in their original order.
   */
  private final Map<?, ?> map;

  /**
   * Constructor.
   * 
   * @param map The entries of the object, values may be maps, lists, scalars or null.
   */
  public JSONObject(Map<?, ?> map) {
    this.map = new LinkedHashMap<>(map);
  }

  /**
   * Writes this object as JSON text.
   * 
   * @param indentSpaces The number of spaces a nesting level is indented by. When 0 and not using
   *          tabs, the text is written on one line.
   * @param unused A flag this stand-in ignores.
   * @param useTabs Indent each nesting level with one tab instead of spaces.
   * @return The JSON text.
   */
  public String toString(int indentSpaces, boolean unused, boolean useTabs) {
    return write(map, indentSpaces, useTabs);
  }

  /**
   * Writes a value as JSON text.
   * 
   * @param value The value.
   * @param indentSpaces The number of spaces a nesting level is indented by.
   * @param useTabs Indent with tabs instead of spaces.
   * @return The JSON text.
   */
  static String write(Object value, int indentSpaces, boolean useTabs) {
    // A Date value is written here as ISO-8601 text, while org.json writes such a value as the
    // text of its toString().
    try {
      if (indentSpaces <= 0 && !useTabs) {
        return MAPPER.writeValueAsString(value);
      }
      DefaultIndenter indenter = new DefaultIndenter(useTabs ? "\t" : " ".repeat(indentSpaces), "\n");
      DefaultPrettyPrinter printer = new DefaultPrettyPrinter()
          .withSeparators(Separators.createDefaultInstance()
              .withObjectFieldValueSpacing(Separators.Spacing.AFTER)
              .withObjectEmptySeparator("").withArrayEmptySeparator(""));
      printer.indentObjectsWith(indenter);
      printer.indentArraysWith(indenter);
      return MAPPER.writer(printer).writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new JSONException(e.getOriginalMessage(), e);
    }
  }
}
