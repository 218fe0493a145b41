// Stand-in for the patched flute parser's page selector list (not in any published flute build).
package org.w3c.flute.css.sac;

/**
 * The comma separated selectors of an {@code @page} rule.
 */
public interface PageSelectorList {
  /**
   * @return The selectors in declaration order.
   */
  Iterable<PageSelector> getIterable();

  /**
   * @param selector The selector to append.
   */
  void add(PageSelector selector);
}
