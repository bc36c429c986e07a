/*
 * Shows contracts in a RecyclerView under one header row and lets the user check them. Position 0
 * is the container of field selectors, positions 1 to shownContracts map to items at position
 * minus one, and one trailing row appears while some contracts are hidden. Checks live in
 * selectionState and are reported to the listener. saveState stores them as positions, and
 * restoreState keeps those positions until the next setItems applies them.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import atws.shared.activity.options.AbstractQuoteCache.QuoteLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the contracts that match the chosen fields. The first row is a container that holds the
 * field selectors; each contract row can be checked and unchecked. At most displayRows contracts
 * are shown until the last row ("...") is clicked, which shows all of them.
 */
public class ContractListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Bundle keys for the checked positions and for whether the full list was opened.
     */
    private static final String SELECTED_POSITIONS = "atws.selectcontract.selected_positions";
    private static final String ALL_SHOWN = "atws.selectcontract.all_shown";
    /**
     * View types: the selector container, one contract, and the row that shows the rest.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CONTRACT = 1;
    private static final int TYPE_MORE = 2;

    /**
     * Told when the user checks or unchecks a contract, and when the list was refreshed.
     */
    public interface SelectionListener {
        void onSelected(QuoteLabel item);

        void onDeselected(QuoteLabel item);

        void onRefresh();
    }

    /**
     * The checked contracts, in the order they were checked.
     */
    public static class SelectionState {
        /**
         * Searched with contains and remove, so checks match contracts by equals.
         */
        private final List<QuoteLabel> selections = new ArrayList<QuoteLabel>();

        /**
         * Returns the list itself, so a caller's changes alter the checks the rows show.
         */
        public List<QuoteLabel> getSelections() {
            return selections;
        }
    }

    private final Activity activity;
    private final SelectionListener listener;
    private final int displayRows;
    private final boolean bondType;
    private final LinearLayout container;
    private final List<QuoteLabel> items = new ArrayList<QuoteLabel>();
    private final SelectionState selectionState = new SelectionState();
    /**
     * Positions read by restoreState, waiting for the next setItems; null when nothing is pending.
     */
    private int[] pendingSelection;
    private boolean listEnabled = true;
    /**
     * Set by a click on the last row or by restoreState; while true every contract is shown.
     */
    private boolean allShown;

    public ContractListAdapter(Activity activity, SelectionListener listener, int displayRows, boolean bondType) {
        this.activity = activity;
        this.listener = listener;
        this.displayRows = displayRows;
        this.bondType = bondType;
        // One container serves as the header view for the whole life of the adapter.
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The view that holds the field selectors above the contracts.
     */
    public ViewGroup getContainer() {
        return container;
    }

    public SelectionState getSelectionState() {
        return selectionState;
    }

    public boolean isBondType() {
        return bondType;
    }

    /**
     * A disabled list shows the contracts but does not let them be checked.
     */
    public void setListEnabled(boolean enabled) {
        listEnabled = enabled;
        notifyDataSetChanged();
    }

    public void setItems(List<QuoteLabel> newItems) {
        items.clear();
        items.addAll(newItems);
        // Checks of contracts missing from the new list are dropped before any pending ones are
        // added.
        selectionState.selections.retainAll(items);
        if (pendingSelection != null) {
            for (int position : pendingSelection) {
                // Out-of-range and already-checked positions are skipped: pending {0, 5} with
                // three items checks only the first item, and a -1 from saveState is ignored.
                if (position >= 0 && position < items.size() && !selectionState.selections.contains(items.get(position))) {
                    selectionState.selections.add(items.get(position));
                }
            }
            // Cleared so the restored positions apply only to the first list set after a restore.
            pendingSelection = null;
        }
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
        listener.onRefresh();
    }

    private int shownContracts() {
        // A displayRows of zero or less means no limit. With 10 items and displayRows 4, 4
        // contracts are shown.
        return allShown || displayRows <= 0 ? items.size() : Math.min(items.size(), displayRows);
    }

    private boolean hasMoreRow() {
        return shownContracts() < items.size();
    }

    @Override
    public int getItemCount() {
        // Header, shown contracts and the optional last row: 10 items with a limit of 4 give 1 + 4
        // + 1 = 6.
        return 1 + shownContracts() + (hasMoreRow() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        // With 4 contracts shown, positions 1 to 4 are contracts and position 5 is the last row.
        return position <= shownContracts() ? TYPE_CONTRACT : TYPE_MORE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // A view can have only one parent, so the container is taken out of the one it was
            // added to before a new holder wraps it.
            if (container.getParent() instanceof ViewGroup) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            return new RecyclerView.ViewHolder(container) {
            };
        }
        // The multiple-choice layout's text1 is a CheckedTextView, which the bind step casts to.
        int layout = viewType == TYPE_CONTRACT ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1;
        View view = LayoutInflater.from(activity).inflate(layout, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_CONTRACT) {
            // Minus one skips the header row.
            final QuoteLabel item = items.get(position - 1);
            CheckedTextView text = (CheckedTextView) holder.itemView.findViewById(android.R.id.text1);
            text.setText(item.toString());
            text.setChecked(selectionState.selections.contains(item));
            holder.itemView.setEnabled(listEnabled);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is read at click time, not at bind time.
                    if (listEnabled) {
                        toggle(item);
                    }
                }
            });
        } else if (type == TYPE_MORE) {
            ((android.widget.TextView) holder.itemView.findViewById(android.R.id.text1)).setText("\u2026");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After this the count covers all items and the last row is no longer
                    // produced.
                    allShown = true;
                    notifyDataSetChanged();
                }
            });
        }
    }

    private void toggle(QuoteLabel item) {
        // remove returns true only when the contract was checked, so one call both tests and
        // unchecks; the adapter is notified before the listener is told.
        if (selectionState.selections.remove(item)) {
            notifyDataSetChanged();
            listener.onDeselected(item);
        } else {
            selectionState.selections.add(item);
            notifyDataSetChanged();
            listener.onSelected(item);
        }
    }

    public void saveState(Bundle out) {
        int[] positions = new int[selectionState.selections.size()];
        for (int i = 0; i < positions.length; i++) {
            // A check no longer in items gives -1, which setItems skips on restore.
            positions[i] = items.indexOf(selectionState.selections.get(i));
        }
        out.putIntArray(SELECTED_POSITIONS, positions);
        out.putBoolean(ALL_SHOWN, allShown);
    }

    /**
     * The checks are applied when the contracts are set again.
     */
    public void restoreState(Bundle in) {
        if (in != null) {
            // A bundle without the key gives null, so no checks are restored; the full list stays
            // collapsed unless it was saved open.
            pendingSelection = in.getIntArray(SELECTED_POSITIONS);
            allShown = in.getBoolean(ALL_SHOWN, false);
        }
    }
}
