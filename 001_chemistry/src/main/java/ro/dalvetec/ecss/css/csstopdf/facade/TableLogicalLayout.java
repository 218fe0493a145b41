package ro.dalvetec.ecss.css.csstopdf.facade;

import java.util.HashMap;
import java.util.Map;

import ro.dalvetec.ecss.extensions.api.node.AuthorElement;

/**
 * The cell grid of a table: the row and column of each cell, with row and column spans.
 */
public class TableLogicalLayout {
  private final Map<AuthorElement, int[]> cells = new HashMap<>();

  /**
   * @param cell  A cell.
   * @param index Its row and column, from 1.
   */
  void put(AuthorElement cell, int[] index) {
    // A cell put twice keeps only its last index. The array is stored as given, so later changes
    // to it show through getCellIndex.
    cells.put(cell, index);
  }

  /**
   * @param cell A cell of the table.
   * @return Its row and column, from 1; {@code null} for an element that is no cell of the table.
   */
  public int[] getCellIndex(AuthorElement cell) {
    return cells.get(cell);
  }
}
