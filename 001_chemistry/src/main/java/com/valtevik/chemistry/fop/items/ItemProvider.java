package com.valtevik.chemistry.fop.items;

import java.util.List;

/**
 * Interface of component that provide a list of items. 
 */
public interface ItemProvider {
  /**
   * @return The item list.
   */
  public List<Item> getItems();
}
