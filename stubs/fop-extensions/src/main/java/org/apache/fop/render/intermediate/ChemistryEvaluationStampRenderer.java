package org.apache.fop.render.intermediate;

/**
 * Stand-in for the product's evaluation stamp renderer, an addition to Apache FOP that no published
 * FOP has. It only holds the flag it is given and draws nothing.
 */
public final class ChemistryEvaluationStampRenderer {

  /**
   * The single instance.
   */
  private static final ChemistryEvaluationStampRenderer INSTANCE = new ChemistryEvaluationStampRenderer();

  /**
   * <code>true</code> if the stamp should be shown.
   */
  private boolean showStamp;

  private ChemistryEvaluationStampRenderer() {
  }

  /**
   * @return The single instance.
   */
  public static ChemistryEvaluationStampRenderer getInstance() {
    return INSTANCE;
  }

  /**
   * @param showStamp <code>true</code> if the stamp should be shown.
   */
  public void setShowStamp(boolean showStamp) {
    this.showStamp = showStamp;
  }
}
