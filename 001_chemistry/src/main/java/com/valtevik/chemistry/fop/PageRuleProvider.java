package com.valtevik.chemistry.fop;

import java.util.List;

import ro.dalvetec.ecss.css.PageRule;

/**
 * Interface for components that provide PageRule objects. 
 *
 */
public interface PageRuleProvider {
  /**
   * @return The page rules.
   */
  public List<PageRule> getPageRules();

}
