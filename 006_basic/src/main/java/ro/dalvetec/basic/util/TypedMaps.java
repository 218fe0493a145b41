package ro.dalvetec.basic.util;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;

/**
 * Helper for retrieving casted values from a Map. 
 * Generally, a Map<String,Object> is used and when the object is retrieved you must specify the type.
 * These methods are designed to retrieve the value as the correct type with one method call.
 */
@SkipObfuscate(classes = SkipLevel.NOT_SPECIFIED, fields = SkipLevel.NOT_SPECIFIED, methods = SkipLevel.PUBLIC)
public class TypedMaps {
  
  /**
   * Logger for logging.
   */
  private final static Logger logger = LogManager.getLogger(TypedMaps.class.getName());
  
  /**
   * Get the value as an int. If the value can not be retrieved, the default is returned.
   * 
   * @param map        The map with the key.
   * @param key        The key.
   * @param defaultValue The value to return if the key can not be retrieved.
   * @return An int or the default.
   */
  public static <K> int getInt(Map<K, ?> map, K key, int defaultValue) {
   int value = defaultValue;
    try {
      // A missing key or a null value unboxes to NullPointerException; it is caught, logged and
      // the default is returned. A null map is handled the same way.
      value = (Integer)map.get(key);
    } catch (ClassCastException e) {
      valueWarn(key, e);
    } catch (NullPointerException e) {
      valueWarn(key, e);
    }
    return value;
  }

  /**
   * Logs a warning about a value that could not be retrieved.
   * 
   * @param key The key.
   * @param e   The cause.
   */
  private static <K> void valueWarn(K key, Exception e) {
    logger.warn("Error retrieving key: " + key, e);
  }

  /**
   * Get the value as a string. If the value can not be retrieved, the default is returned.
   * 
   * @param map        The map with the key.
   * @param key        The key.
   * @param defaultValue The value to return if the key can not be retrieved.
   * @return A String or the default.
   */
  public static <K> String getString(Map<K, ?> map, K key, String defaultValue) {
    String value = defaultValue;
    try {
      Object found = map.get(key);
      if (found != null) {
        // A value that is not a String throws ClassCastException; it is logged and the default is
        // returned. A key that is present with a null value also gives the default, without a
        // warning.
        value = (String)found;
      }
    } catch (ClassCastException e) {
      valueWarn(key, e);
    } catch (NullPointerException e) {
      valueWarn(key, e);
    }
    return value;
  }

  /**
   * Get the value as a boolean. If the value can not be retrieved, the default is returned.
   * 
   * @param map The map with the key.
   * @param key The key. 
   * @param defaultValue The default value to return.
   * @return A boolean or the default.
   */
  public static <K> boolean getBoolean(Map<K, ?> map, K key, boolean defaultValue) {
    boolean value = defaultValue;
    try {
      // As with getInt, a missing or null value causes a NullPointerException on unboxing and then
      // the default is returned. A value like the String "true" is not converted and gives the
      // default with a warning.
      value = (Boolean)map.get(key);
    } catch (ClassCastException e) {
      valueWarn(key, e);
    } catch (NullPointerException e) {
      valueWarn(key, e);
    }
    return value;
  }
}
