package ro.dalvetec.ecss.css.csstopdf.facade;

import org.w3c.css.sac.LexicalUnit;

/**
 * Questions about lexical units.
 */
public class LexicalUnitFacade {

  private LexicalUnitFacade() {
  }

  /**
   * @param type A lexical unit type.
   * @return {@code false}: the CSS 2 parser has no calc() unit.
   */
  public static boolean isCalc(short type) {
    return false;
  }

  /**
   * @param calc A calc() unit.
   * @return Its expression.
   */
  public static LexicalUnit getCalcExpression(LexicalUnit calc) {
    return calc.getParameters();
  }

  /**
   * @param lu A unit.
   * @return {@code true} for a length (em, ex, px, in, cm, mm, pt, pc).
   */
  public static boolean isLength(LexicalUnit lu) {
    short type = lu.getLexicalUnitType();
    // Relies on SAC numbering the length types consecutively from SAC_EM to SAC_PICA. Percentages
    // fall outside this range.
    return type >= LexicalUnit.SAC_EM && type <= LexicalUnit.SAC_PICA;
  }
}
