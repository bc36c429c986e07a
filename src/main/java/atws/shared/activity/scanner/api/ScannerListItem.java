/*
 * A deletable row type that also supplies its display name.
 */
package atws.shared.activity.scanner.api;

import atws.shared.ui.table.DeleteColumn;

public interface ScannerListItem extends DeleteColumn.Deletable {
    String getName();
}
