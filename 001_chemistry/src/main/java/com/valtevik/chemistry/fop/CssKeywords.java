package com.valtevik.chemistry.fop;

/**
 * CSS keywords.
 */
public final class CssKeywords {
  /**
   * The table cell display.
   */
  public static final String TABLE_CELL = "table-cell";

  /**
   * Private, so this holder of constants is never instantiated.
   */
  private CssKeywords() {
  }
}
