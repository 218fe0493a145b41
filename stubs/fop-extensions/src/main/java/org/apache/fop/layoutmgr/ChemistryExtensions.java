package org.apache.fop.layoutmgr;

import org.apache.xmlgraphics.util.QName;

/**
 * Stand-in for the product's layout extensions to Apache FOP, which no published FOP has. Stock FOP
 * keeps the attribute as a foreign attribute: each page sequence still starts a new page.
 */
public final class ChemistryExtensions {

  /**
   * Marks a page sequence that continues the previous one after a split.
   */
  public static final QName ATT_QNAME_REST_OF_SEQUENCE =
      new QName("http://www.valtevik.com/chemistry/extensions/fop", "chfox", "rest-of-sequence");

  private ChemistryExtensions() {
  }
}
