package ro.dalvetec.basic.statics;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.annotations.ModifiedFromTests;
import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;

/**
 * Registry holding static components by name. After the registry is closed,
 * registering a different value for a key is reported as an error.
 */
@SkipObfuscate(classes = SkipLevel.PRIVATE,
    fields = SkipLevel.PRIVATE,
    methods = SkipLevel.PUBLIC)
public final class StaticComponentsRegistry {

  private static final Logger logger = LogManager.getLogger(StaticComponentsRegistry.class.getName());
  
  /**
   * This is a serializable hash map which will hold the values for each static component.
   */
  private static final Map<String, Optional> registry = new ConcurrentHashMap<>();
  
  @ModifiedFromTests
  private static Boolean closed = false;
  
  /**
   * Forbid instantiation.
   */
  private StaticComponentsRegistry(){
    throw new IllegalStateException("Utility class for storing and analysing Web Author static components");
  }

  /**
   * Register the static component.
   * 
   * @param key String name of the static component
   * @param staticComponent The static component, may be null
   * 
   */
  public static void register(String key, Object staticComponent) {
    // Try to detect coding errors - Overriding already returned values should be forbidden
    if (closed) {
      // A null result means either no entry or a registered null, so both are treated the same.
      Object oldComponent = get(key);
      // Re-registering an equal value after closing is allowed; any change, including to or from
      // null, is only logged, and the new value is still stored.
      if (oldComponent == null && staticComponent != null
          || oldComponent != null && staticComponent == null 
          || (oldComponent != null && !oldComponent.equals(staticComponent))) {
        logger.error("Static component registered after the registry is closed: " + key);
      }
    }
    // Putting an Optional handles the situation when null is set on purpose
    registry.put(key, Optional.ofNullable(staticComponent));
  }
  
  /**
   * Get the static component that has the specified name.
   * 
   * @param key
   *          name of the static component
   * 
   * @return the static component, or null if none is registered
   */
  public static Object get(String key) {
    // Optional wraps values because ConcurrentHashMap rejects null values.
    Optional optional = registry.getOrDefault(key, Optional.empty());
    return optional.orElse(null);
  }
  
  /**
   * Mark the registry as closed.
   */
  public static void close() {
    StaticComponentsRegistry.closed = true;
  }
  
  public static boolean isClosed() {
    return StaticComponentsRegistry.closed;
  }
}
