package com.valtevik.chemistry.fop;

import ro.dalvetec.ecss.css.Styles;

/**
 * Default text of inherited properties that have no value.
 */
public class DefaultStyles {
  private final String fontFamily;

  /**
   * @param fontFamily The default font family.
   */
  public DefaultStyles(String fontFamily) {
    this.fontFamily = fontFamily;
  }

  /**
   * @param property A property slot.
   * @return The default font family for font-family, {@code null} for the others.
   */
  public String getDefault(int property) {
    // Matched by property name, so only the font-family slot gets the default. It is null for
    // every slot when the constructor got null.
    return "font-family".equals(Styles.getPropertyName(property)) ? fontFamily : null;
  }
}
