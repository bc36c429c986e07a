/*
 * Defines the single table column for scanner rows, with one line code, and creates a
 * ScannerRowCell for each row view. The cell pulls its text from the given TextProvider.
 */
package atws.shared.activity.scanner;

import android.view.View;

import atws.shared.R;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextProvider;
import atws.shared.ui.table.CellHolder;

public class ScannerColumn extends TableColumn {
  private final TextProvider textProvider;

  public ScannerColumn(String lineCode, TextProvider textProvider) {
    super(90, 3, R.id.column_0, new String[] {lineCode});
    this.textProvider = textProvider;
  }

  @Override
  public CellHolder createHolder(View rowView) {
    // The 90 is taken by ScannerRowCell as a percentage of the display width.
    return new ScannerRowCell(rowView, textProvider, 90);
  }
}
