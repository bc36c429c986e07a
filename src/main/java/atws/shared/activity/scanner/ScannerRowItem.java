/*
 * One row of the scanner list: a LabeledBase, which is null for rows that are not entries, plus a
 * type code that chooses the label. Rows of any type other than 0 are marked selected when built.
 * The list controller relies on that mark to skip such rows on click and on removal.
 */
package atws.shared.activity.scanner;

import app.rows.BaseRow;
import app.store.LabeledBase;
import atws.shared.AppResources.StringRes;
import atws.shared.lang.ResourceLookup;

public class ScannerRowItem extends BaseRow {
    private final LabeledBase item;
    private final int type;

    public LabeledBase getItem() {
        return item;
    }

    public int getType() {
        return type;
    }

    // type 0 is a scanner entry; the other types are section headers and status rows
    public ScannerRowItem(LabeledBase item, int type) {
        this.item = item;
        this.type = type;
        if (type != 0) {
            setSelected(true);
        }
    }

    /**
     * Type 0 uses the item's own label, and types 1 to 4 use fixed localized strings. Any other
     * type gives an empty label.
     */
    public String getLabel() {
        String result;
        switch (type) {
            case 0:
                result = item.getLabel();
                break;
            case 1:
                result = ResourceLookup.getString(StringRes.DEVICE_SCANNERS);
                break;
            case 2:
                result = ResourceLookup.getString(StringRes.CLOUD_SCANNERS);
                break;
            case 3:
                result = ResourceLookup.getString(StringRes.LOADING);
                break;
            case 4:
                result = ResourceLookup.getString(StringRes.NO_DATA);
                break;
            default:
                result = "";
        }

        return result;
    }

    public boolean isEnabled() {
        // Rows without an item, which are headers and status rows, report not enabled.
        return item != null ? item.isEnabled() : false;
    }
}
