// Stand-in for the patched flute parser's page selector list (not in any published flute build).
package org.w3c.flute.parser.selectors;

import java.util.ArrayList;
import java.util.List;

import org.w3c.flute.css.sac.PageSelector;
import org.w3c.flute.css.sac.PageSelectorList;

/**
 * A list of page selectors.
 */
public class PageSelectorListImpl implements PageSelectorList {
  private final List<PageSelector> selectors = new ArrayList<>();

  @Override
  public Iterable<PageSelector> getIterable() {
    return selectors;
  }

  @Override
  public void add(PageSelector selector) {
    selectors.add(selector);
  }
}
