package ro.dalvetec.ecss.css;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.flute.parser.LexicalUnitImpl;

/**
 * Writes property values as CSS text.
 */
public class CSSInspectorInfoStylePropertySerializer {

  /**
   * Holds only a static method, so no instance is ever made.
   */
  private CSSInspectorInfoStylePropertySerializer() {
  }

  /**
   * @param propName The property name.
   * @param value    A lexical unit chain, a colour, a number or any value.
   * @param quoteStrings If {@code true}, string units are written quoted.
   * @param wholeChain   If {@code true}, the units after the first one are written too.
   * @return The CSS text.
   */
  public static String getCSSValueRepr(String propName, Object value, boolean quoteStrings, boolean wholeChain) {
    if (value instanceof LexicalUnit) {
      StringBuilder buf = new StringBuilder();
      // Without wholeChain the step yields null, so only the first unit is written.
      for (LexicalUnit lu = (LexicalUnit) value; lu != null; lu = wholeChain ? lu.getNextLexicalUnit() : null) {
        // A space goes between units but not before a comma, so a list is written as "a, b".
        if (buf.length() > 0 && lu.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA) {
          buf.append(' ');
        }
        if (lu.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE && !quoteStrings) {
          buf.append(lu.getStringValue());
        } else {
          ((LexicalUnitImpl) lu).toStringNoNext(buf);
        }
      }
      return buf.toString();
    } else if (value instanceof Number) {
      float f = ((Number) value).floatValue();
      // Whole values drop the fraction: 12.0 gives "12" and 10.5 stays "10.5". For font-size the
      // result becomes "12pt".
      String text = f == (int) f ? String.valueOf((int) f) : String.valueOf(f);
      // Font sizes are computed in points.
      return "font-size".equals(propName) ? text + "pt" : text;
    }
    // Any other value goes through String.valueOf, so null gives the text "null".
    return String.valueOf(value);
  }
}
