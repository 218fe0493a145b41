// Stand-in for the patched flute parser's LexicalUnitImpl: public, with toStringNoNext and a public
// createIdent. It keeps the package-level factories that milyn's flute 1.3 Parser calls, so that
// Parser builds this class when the stand-in comes before milyn's jar on the class path.
package org.w3c.flute.parser;

import org.w3c.css.sac.LexicalUnit;

/**
 * One unit of a CSS value, linked to the previous and next units of the same value.
 */
public class LexicalUnitImpl implements LexicalUnit {
  private final short type;
  private final int line;
  private final int column;
  private LexicalUnit prev;
  private LexicalUnit next;
  private int i;
  private float f;
  private String unit;
  private String s;
  private String fname;
  private LexicalUnitImpl params;

  private LexicalUnitImpl(short type, int line, int column, LexicalUnitImpl previous) {
    this.type = type;
    this.line = line;
    this.column = column;
    this.prev = previous;
    if (previous != null) {
      previous.next = this;
    }
  }

  private static LexicalUnitImpl number(short type, int l, int c, LexicalUnitImpl p, float v, String unit) {
    LexicalUnitImpl lu = new LexicalUnitImpl(type, l, c, p);
    lu.f = v;
    lu.i = (int) v;
    lu.unit = unit;
    return lu;
  }

  private static LexicalUnitImpl text(short type, int l, int c, LexicalUnitImpl p, String s) {
    LexicalUnitImpl lu = new LexicalUnitImpl(type, l, c, p);
    lu.s = s;
    return lu;
  }

  private static LexicalUnitImpl function(short type, int l, int c, LexicalUnitImpl p, String name, LexicalUnit params) {
    LexicalUnitImpl lu = new LexicalUnitImpl(type, l, c, p);
    lu.fname = name;
    lu.params = (LexicalUnitImpl) params;
    return lu;
  }

  @Override
  public short getLexicalUnitType() {
    return type;
  }

  @Override
  public LexicalUnit getNextLexicalUnit() {
    return next;
  }

  @Override
  public LexicalUnit getPreviousLexicalUnit() {
    return prev;
  }

  @Override
  public int getIntegerValue() {
    return i;
  }

  @Override
  public float getFloatValue() {
    return f;
  }

  @Override
  public String getDimensionUnitText() {
    return unit == null ? "" : unit;
  }

  @Override
  public String getFunctionName() {
    return fname;
  }

  @Override
  public LexicalUnit getParameters() {
    return params;
  }

  @Override
  public String getStringValue() {
    return s;
  }

  @Override
  public LexicalUnit getSubValues() {
    return params;
  }

  public int getLineNumber() {
    return line;
  }

  public int getColumnNumber() {
    return column;
  }

  /**
   * Writes the CSS text of this unit alone, without the units that follow it.
   *
   * @param buf The buffer to write to.
   */
  public void toStringNoNext(StringBuilder buf) {
    switch (type) {
      case SAC_OPERATOR_COMMA: buf.append(','); break;
      case SAC_OPERATOR_SLASH: buf.append('/'); break;
      case SAC_INHERIT: buf.append("inherit"); break;
      case SAC_INTEGER: buf.append(i); break;
      case SAC_IDENT: buf.append(s); break;
      case SAC_STRING_VALUE:
        buf.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        break;
      case SAC_URI: buf.append("url(\"").append(s).append("\")"); break;
      case SAC_ATTR: buf.append("attr(").append(s).append(')'); break;
      case SAC_RGBCOLOR:
      case SAC_COUNTER_FUNCTION:
      case SAC_COUNTERS_FUNCTION:
      case SAC_RECT_FUNCTION:
      case SAC_FUNCTION:
        buf.append(type == SAC_RGBCOLOR ? "rgb" : fname).append('(');
        for (LexicalUnit p = params; p != null; p = p.getNextLexicalUnit()) {
          ((LexicalUnitImpl) p).toStringNoNext(buf);
        }
        buf.append(')');
        break;
      default:
        float v = f;
        buf.append(v == (int) v ? String.valueOf((int) v) : String.valueOf(v)).append(getDimensionUnitText());
    }
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    for (LexicalUnit lu = this; lu != null; lu = lu.getNextLexicalUnit()) {
      if (lu != this && lu.getLexicalUnitType() != SAC_OPERATOR_COMMA) {
        buf.append(' ');
      }
      ((LexicalUnitImpl) lu).toStringNoNext(buf);
    }
    return buf.toString();
  }

  /**
   * Creates an identifier.
   *
   * @param line     The line.
   * @param column   The column.
   * @param previous The previous unit, or {@code null}.
   * @param s        The identifier.
   * @return The unit.
   */
  public static LexicalUnitImpl createIdent(int line, int column, LexicalUnitImpl previous, String s) {
    return text(SAC_IDENT, line, column, previous, s);
  }

  static LexicalUnitImpl createNumber(int l, int c, LexicalUnitImpl p, float v) {
    // Whole numbers are integers, as the parser's rgb() check expects.
    return number(v == (int) v ? SAC_INTEGER : SAC_REAL, l, c, p, v, null);
  }

  static LexicalUnitImpl createInteger(int l, int c, LexicalUnitImpl p, int v) {
    return number(SAC_INTEGER, l, c, p, v, null);
  }

  static LexicalUnitImpl createPercentage(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_PERCENTAGE, l, c, p, v, "%");
  }

  static LexicalUnitImpl createEMS(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_EM, l, c, p, v, "em");
  }

  static LexicalUnitImpl createEXS(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_EX, l, c, p, v, "ex");
  }

  static LexicalUnitImpl createPX(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_PIXEL, l, c, p, v, "px");
  }

  static LexicalUnitImpl createCM(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_CENTIMETER, l, c, p, v, "cm");
  }

  static LexicalUnitImpl createMM(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_MILLIMETER, l, c, p, v, "mm");
  }

  static LexicalUnitImpl createIN(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_INCH, l, c, p, v, "in");
  }

  static LexicalUnitImpl createPT(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_POINT, l, c, p, v, "pt");
  }

  static LexicalUnitImpl createPC(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_PICA, l, c, p, v, "pc");
  }

  static LexicalUnitImpl createDEG(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_DEGREE, l, c, p, v, "deg");
  }

  static LexicalUnitImpl createRAD(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_RADIAN, l, c, p, v, "rad");
  }

  static LexicalUnitImpl createGRAD(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_GRADIAN, l, c, p, v, "grad");
  }

  static LexicalUnitImpl createMS(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_MILLISECOND, l, c, p, v, "ms");
  }

  static LexicalUnitImpl createS(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_SECOND, l, c, p, v, "s");
  }

  static LexicalUnitImpl createHZ(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_HERTZ, l, c, p, v, "Hz");
  }

  static LexicalUnitImpl createKHZ(int l, int c, LexicalUnitImpl p, float v) {
    return number(SAC_KILOHERTZ, l, c, p, v, "kHz");
  }

  static LexicalUnitImpl createDimen(int l, int c, LexicalUnitImpl p, float v, String unit) {
    return number(SAC_DIMENSION, l, c, p, v, unit);
  }

  static LexicalUnitImpl createInherit(int l, int c, LexicalUnitImpl p) {
    return new LexicalUnitImpl(SAC_INHERIT, l, c, p);
  }

  static LexicalUnitImpl createString(int l, int c, LexicalUnitImpl p, String s) {
    return text(SAC_STRING_VALUE, l, c, p, s);
  }

  static LexicalUnitImpl createURL(int l, int c, LexicalUnitImpl p, String s) {
    return text(SAC_URI, l, c, p, s);
  }

  static LexicalUnitImpl createAttr(int l, int c, LexicalUnitImpl p, String s) {
    return text(SAC_ATTR, l, c, p, s);
  }

  static LexicalUnitImpl createCounter(int l, int c, LexicalUnitImpl p, LexicalUnit params) {
    return function(SAC_COUNTER_FUNCTION, l, c, p, "counter", params);
  }

  static LexicalUnitImpl createCounters(int l, int c, LexicalUnitImpl p, LexicalUnit params) {
    return function(SAC_COUNTERS_FUNCTION, l, c, p, "counters", params);
  }

  static LexicalUnitImpl createRGBColor(int l, int c, LexicalUnitImpl p, LexicalUnit params) {
    return function(SAC_RGBCOLOR, l, c, p, "rgb", params);
  }

  static LexicalUnitImpl createRect(int l, int c, LexicalUnitImpl p, LexicalUnit params) {
    return function(SAC_RECT_FUNCTION, l, c, p, "rect", params);
  }

  static LexicalUnitImpl createFunction(int l, int c, LexicalUnitImpl p, String name, LexicalUnit params) {
    return function(SAC_FUNCTION, l, c, p, name, params);
  }

  static LexicalUnitImpl createUnicodeRange(int l, int c, LexicalUnit p, LexicalUnit params) {
    return null;
  }

  static LexicalUnitImpl createComma(int l, int c, LexicalUnitImpl p) {
    return new LexicalUnitImpl(SAC_OPERATOR_COMMA, l, c, p);
  }

  static LexicalUnitImpl createSlash(int l, int c, LexicalUnitImpl p) {
    return new LexicalUnitImpl(SAC_OPERATOR_SLASH, l, c, p);
  }
}
