package org.json.oxygen;

import org.json.JSONException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON utilities.
 */
public class JSONUtil {

  /**
   * Strict JSON reader: no unquoted names, single quotes, comments or trailing content.
   */
  private static final ObjectMapper MAPPER =
      new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  /**
   * Parses a JSON text.
   * 
   * @param json The JSON text.
   * @return The parsed value: a map, a list, a scalar or null.
   * @throws JSONException When the text is not JSON.
   */
  public static Object createJsonInstance(String json) {
    try {
      // FAIL_ON_TRAILING_TOKENS makes text such as {"a": 1} x fail instead of returning the first
      // value.
      return MAPPER.readValue(json, Object.class);
    } catch (JsonProcessingException e) {
      // The original message holds no position, so the offset is appended when Jackson knows it.
      throw new JSONException(e.getLocation() == null ? e.getOriginalMessage()
          : e.getOriginalMessage() + " (" + e.getLocation().offsetDescription() + ")", e);
    }
  }
}
