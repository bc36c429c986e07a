/*
 * Declares the quotes screen's contract column, keyed "q.sy", with a width percentage read once
 * from app resources.
 */
package atws.activity.quotes;

import atws.app.R;
import atws.shared.lang.ResourceLookup;

public class ContractColumn extends atws.shared.ui.table.ContractColumn {

  protected final static int widthPercent = ResourceLookup.getInteger(R.integer.contract_column_width_percent);

  public ContractColumn() {
    super("q.sy", widthPercent);
  }
}
