// Stand-in for the patched flute parser's page selector (not in any published flute build).
package org.w3c.flute.css.sac;

/**
 * One selector of an {@code @page} rule: an optional page name and its pseudo-classes.
 */
public interface PageSelector {
  /**
   * @return The page name, or {@code null} for an unnamed page.
   */
  String getName();

  /**
   * @return The pseudo-class names (first, left, right, blank), or {@code null} if none.
   */
  Iterable<String> getPseudos();
}
