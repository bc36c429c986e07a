/*
 * Check list of watchlists to sync. Each row shows the watchlist name with optional progress, and
 * locked rows are marked as synced in the accent color. Checking or unchecking a row calls the
 * view's onFinished, except that a new check made while the import limit is exceeded is undone.
 * hasUnsyncedSelection reports whether any watchlist not yet synced is picked.
 */
package atws.shared.activity.watchlistsync;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.LogUtils;

import atws.shared.AppResources.ColorIds;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.WatchlistPersistentItem;
import atws.shared.util.ViewUtils;

import java.util.List;

public class SyncCheckList extends CheckList<WatchlistPersistentItem, ProgressCheckItem> {
    private final WatchlistExportView listener;

    public SyncCheckList(WatchlistExportView listener, List<ProgressCheckItem> items) {
        super(items);
        this.listener = listener;
    }

    @Override
    protected String getLabel(ProgressCheckItem item) {
        String label = null;
        // When current is set, the progress text is formatted from current and total, and the name
        // and that text are joined through SYNC_LABEL_WITH_INFO; otherwise the label is the bare
        // name.
        if (item.getCurrent() != null) {
            String progressLabel = ResourceLookup.getFormattedString(StringRes.TRUNCATED, String.valueOf(item.getCurrent()), String.valueOf(item.getTotal()));
            label = !LogUtils.isEmptyText(label) ? label + " " + progressLabel : progressLabel;
        }
        String watchlistName = item.getValue().getName();
        return LogUtils.isNotEmpty(label) ? ResourceLookup.getFormattedString(StringRes.SYNC_LABEL_WITH_INFO, watchlistName, label) : watchlistName;
    }

    @Override
    protected void onItemChecked(CompoundButton compoundButton, ProgressCheckItem item) {
        // While the import limit is exceeded, a fresh check is undone at once; the second setChecked call
        // reenters this method with an unchecked box, which calls onFinished.
        if (compoundButton.isChecked() && listener.isImportLimitExceeded()) {
            item.setChecked(false);
            compoundButton.setChecked(false);
        } else {
            listener.onFinished();
        }
    }

    @Override
    protected int getItemLayout() {
        return LayoutIds.checklist_sync_item;
    }

    @Override
    protected void bindItemView(View itemView, ProgressCheckItem item) {
        CheckBox checkBox = (CheckBox) itemView.findViewById(ViewIds.check_id);
        if (item.isLocked()) {
            String synced = ResourceLookup.getString(StringRes.SYNCED_CAPS);
            // Adds two spaces and the synced caption, and colors only the caption. For a label of
            // length 6 the span starts at 8 and ends at 8 plus the caption length.
            SpannableString spannable = new SpannableString(checkBox.getText() + "  " + synced);
            int color = ViewUtils.getColor(checkBox, ColorIds.colorAccent);
            int startFrom = checkBox.getText().length() + 2;
            spannable.setSpan(new ForegroundColorSpan(color), startFrom, startFrom + synced.length(), 0);
            checkBox.setText(spannable);
        }
        // Locked rows become non-clickable and are shown checked, and unlocked rows are set
        // unchecked. The change listener from populate is already attached, so any change here
        // writes to the item and calls onItemChecked.
        checkBox.setClickable(!item.isLocked());
        checkBox.setChecked(item.isLocked());
    }

    /**
     * True as soon as one unlocked item is checked; checked locked items do not count.
     */
    public boolean hasUnsyncedSelection() {
        for (ProgressCheckItem item: getItems()) {
            if (!item.isLocked() && item.isChecked()) {
                return true;
            }
        }
        return false;
    }
}
