/*
 * Top-level row of the account chooser: an expandable item at level 0 built from one allocation
 * holder, whose accounts become its children at level 1, optionally narrowed by a search text, and
 * whose label and key come from the holder's allocation type.
 */
package atws.shared.accountchooser;

import app.allocation.AllocationDetailsHolder;
import app.allocation.AllocationDetailsHolder.AllocationType;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;

import java.util.List;

public class ChooserRow extends ChooserItem {

    /**
     * Kept so the search filter can rebuild this row from the same holder with a new text.
     */
    private final AllocationDetailsHolder holder;

    AllocationDetailsHolder getModel() {
        return holder;
    }

    public ChooserRow(AllocationDetailsHolder holder, DisplayMode displayMode, final List<String> ids) {
        this(holder, null, displayMode, ids);
    }

    public ChooserRow(AllocationDetailsHolder holder, String text, DisplayMode displayMode, final List<String> ids) {
        super(true, 0, displayMode);
        this.holder = holder;
        // Children come from the holder's accounts, the text and the ids, at level 1; the filter
        // builds new rows rather than changing existing ones.
        addFilteredChildren(holder.getAccounts(), text, 1, ids);
    }

    @Override
    public String toString() {
        AllocationType type = holder.getType();
        // Any type other than the four listed gets the UNKNOWN label.
        return (type == AllocationType.MODEL) ? ResourceLookup.getString(AppResources.StringRes.MODEL) :
               (type == AllocationType.GROUP) ? ResourceLookup.getString(AppResources.StringRes.GROUP) :
               (type == AllocationType.PROFILE) ? ResourceLookup.getString(AppResources.StringRes.PROFILE) :
               (type == AllocationType.ACCOUNT) ? ResourceLookup.getString(AppResources.StringRes.ACCOUNT) :
               ResourceLookup.getString(AppResources.StringRes.UNKNOWN);
    }

    @Override
    public ItemType getType() {
        return ItemType.EXPANDABLE;
    }

    @Override
    public String getKey() {
        // The key is the type code as text, so two rows of the same type share a key and are saved
        // and reopened together by the adapter.
        return "" + holder.getType().getCode();
    }
}
