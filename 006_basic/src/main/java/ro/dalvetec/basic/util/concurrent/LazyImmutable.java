package ro.dalvetec.basic.util.concurrent;

/**
 * A value computed once, on the first {@link #get()}, and kept, even when it is <code>null</code>.
 *
 * @param <T> The type of the value.
 */
public abstract class LazyImmutable<T> {

  /**
   * The value.
   */
  private T value;

  /**
   * <code>true</code> after the value was computed.
   */
  private volatile boolean initialized;

  /**
   * Computes the value.
   * 
   * @return The value.
   */
  protected abstract T init();

  /**
   * @return The value, computed on the first call.
   */
  public T get() {
    if (!initialized) {
      synchronized (this) {
        if (!initialized) {
          value = init();
          initialized = true;
        }
      }
    }
    return value;
  }
}
