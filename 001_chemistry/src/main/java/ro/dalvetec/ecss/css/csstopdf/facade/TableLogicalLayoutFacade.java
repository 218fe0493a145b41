package ro.dalvetec.ecss.css.csstopdf.facade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ro.dalvetec.ecss.extensions.api.node.AuthorElement;

/**
 * Builds the cell grids of tables from the displays of their rows and cells.
 */
public class TableLogicalLayoutFacade {
  private final StyleSheetFacade styleSheet;

  /**
   * @param styleSheet The styles that give the displays.
   */
  TableLogicalLayoutFacade(StyleSheetFacade styleSheet) {
    this.styleSheet = styleSheet;
  }

  /**
   * @param table An element with table display.
   * @return Its grid: rows are the table-row elements (also inside row groups), cells the
   *         table-cell elements of a row, spanning the rows and columns their rowspan and colspan
   *         attributes give.
   */
  public TableLogicalLayout createTableLogicalLayout(AuthorElement table) {
    List<TreeElement> rows = new ArrayList<>();
    collectRows((TreeElement) table, rows);
    TableLogicalLayout layout = new TableLogicalLayout();
    // Slots already held, as "row,column" keys: by earlier cells of this row and by rowspans from
    // rows above.
    Set<String> taken = new HashSet<>();
    // Rows and columns count from 1. Rows are numbered in the order collectRows found them.
    for (int row = 1; row <= rows.size(); row++) {
      int column = 1;
      for (TreeElement cell : rows.get(row - 1).elements()) {
        if ("table-cell".equals(styleSheet.getStyles(cell).getDisplay())) {
          // Skips slots held by rowspans from above. For example, a cell at 1,1 with rowspan 2
          // moves the first cell of row 2 to column 2.
          while (taken.contains(row + "," + column)) {
            column++;
          }
          layout.put(cell, new int[] {row, column});
          int rowSpan = span(cell, "rowspan");
          int columnSpan = span(cell, "colspan");
          for (int r = row; r < row + rowSpan; r++) {
            for (int c = column; c < column + columnSpan; c++) {
              taken.add(r + "," + c);
            }
          }
          // Steps past the whole colspan. The while loop above then skips any slot a rowspan still
          // holds.
          column += columnSpan;
        }
      }
    }
    return layout;
  }

  private void collectRows(TreeElement parent, List<TreeElement> rows) {
    for (TreeElement child : parent.elements()) {
      String display = styleSheet.getStyles(child).getDisplay();
      if ("table-row".equals(display)) {
        rows.add(child);
      } else if (display.startsWith("table-") && display.endsWith("-group")) {
        collectRows(child, rows);
      }
    }
  }

  private static int span(TreeElement cell, String attribute) {
    String value = cell.getAttributeText(attribute);
    // Only a positive integer without leading zeros counts. "0", "-2", "x", blank or absent give
    // 1.
    return value != null && value.trim().matches("[1-9]\\d*") ? Integer.parseInt(value.trim()) : 1;
  }
}
