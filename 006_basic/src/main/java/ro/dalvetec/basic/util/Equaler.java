package ro.dalvetec.basic.util;

import java.util.Objects;

/**
 * Null-safe equality.
 */
public class Equaler {

  /**
   * Private constructor.
   */
  private Equaler() {
  }

  /**
   * @param o1 The first object, may be <code>null</code>.
   * @param o2 The second object, may be <code>null</code>.
   * @return <code>true</code> if both are <code>null</code> or the first equals the second.
   */
  public static boolean verifyEquals(Object o1, Object o2) {
    return Objects.equals(o1, o2);
  }
}
