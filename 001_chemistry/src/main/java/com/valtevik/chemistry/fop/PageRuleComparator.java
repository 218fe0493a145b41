/*
 * Orders CSS page rules by a weighted specificity score, lowest first. The score sums, over every
 * selector in a rule's list, one per page name, one per first, last or blank pseudo, and one per
 * left or right pseudo, weighted by a million, a thousand and one.
 */
package com.valtevik.chemistry.fop;

import java.io.Serializable;
import java.util.Comparator;

import org.w3c.flute.css.sac.PageSelector;
import org.w3c.flute.css.sac.PageSelectorList;

import ro.dalvetec.ecss.css.PageRule;

public class PageRuleComparator implements Comparator<PageRule>, Serializable{
  

  /**
   * Serial Version UID.
   */
  private static final long serialVersionUID = 506621395157097285L;

  // Orders the page rules by increasing specificity.
  @Override
  public int compare(PageRule o1, PageRule o2) {
    int specificity1 = computeSpecificity(o1);
    int specificity2 = computeSpecificity(o2);
    
    // Equal scores give 0, so the stable Collections.sort keeps such rules in their input order.
    int result = 0;
    if(specificity1 < specificity2) {
      result = -1;
    } else if(specificity1 > specificity2) {
      result = 1;
    }
    
    return result;
  }

  /**
   * A rule with no selector list scores 0 and sorts before every named or pseudo rule.
   */
  private int computeSpecificity(PageRule rule) {
    int namedPageCount = 0;
    int typePseudoCount = 0;
    int pseudoCount = 0;
    
    PageSelectorList pageSelectorList = rule.getPageSelectorList();
    if(pageSelectorList != null) {
      final Iterable<PageSelector> selectors = pageSelectorList.getIterable();
      for (PageSelector pageSelector : selectors) {
        namedPageCount += countNamedSelector(pageSelector);
        
        final Iterable<String> pseudos = pageSelector.getPseudos();
        if(pseudos != null) {
          for (String pseudo : pseudos) {
            typePseudoCount += countBoundaryPseudos(pseudo);
            pseudoCount += countSidePseudos(pseudo);
          }
        }
      }
    }
    
    // The weights keep the three counts apart while each stays under 1000. For example, a selector
    // named A with :first scores 1,001,000, while :left alone scores 1.
    return namedPageCount * 1000000 + typePseudoCount * 1000 + pseudoCount;
  }

  private int countNamedSelector(PageSelector pageSelector) {
    int namedPageCount = 0;
    String name = pageSelector.getName();
    if(name != null) {
      namedPageCount++;
    }
    return namedPageCount;
  }

  private int countBoundaryPseudos(String pseudo) {
    int pseudoCount = 0;
    if("first".equals(pseudo) || "last".equals(pseudo) || "blank".equals(pseudo)) {
      pseudoCount++;
    } 
    return pseudoCount;
  }

  private int countSidePseudos(String pseudo) {
    int pseudoCount = 0;
    if("left".equals(pseudo) || "right".equals(pseudo)) {
      pseudoCount++;
    }
    return pseudoCount;
  }

}
