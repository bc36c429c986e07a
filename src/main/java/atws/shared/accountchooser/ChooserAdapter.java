/*
 * Shows a tree of allocation rows, their nested groups and their account and loading rows as one
 * flat, scrollable list, and reports which account the user taps. Top-level rows are kept twice:
 * the caller's list, which replaceAll refills under its lock, and the shown list, which the search
 * filter rebuilds from a snapshot of the first. Each adapter position is mapped onto the tree by
 * walking expanded groups in order, so counting, lookup and binding all rely on that same walk,
 * and a change to expansion is followed by notifyDataSetChanged. Binding a loading row subscribes
 * the change callback for that account's sub-accounts, and unregisterChangeCallback removes it.
 */
package atws.shared.accountchooser;

import app.allocation.Account;
import app.allocation.AllocationDataRequestManager;

import app.LogUtils;
import app.StringUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.ChevronDrawable;
import atws.shared.ui.component.ChevronView;
import atws.shared.util.ViewUtils;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChooserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    // separates group keys in the serialized expanded state
    private static final String SEPARATOR = String.valueOf((char) 0x03);
    /**
     * Subscribed for sub-account data each time a loading row is bound, and removed through
     * unregisterChangeCallback.
     */
    private final Runnable changeCallback;
    private final Context context;
    /**
     * The caller's own list, held by reference; replaceAll clears and refills it, and reads and
     * writes of it are synchronized on it because filtering runs off the main thread.
     */
    private final List<ChooserRow> items;
    /**
     * Top-level rows actually shown: a copy of items, or the filter's matches while a search is
     * active; every position lookup walks this list.
     */
    private final List<ChooserRow> visibleItems;
    /**
     * Own copy of the ids given to the constructor, passed to each row the filter rebuilds.
     */
    private final List<String> originalIds;
    /**
     * Account row drawn as selected; set from the constructor's account and by taps on account
     * rows, and null when no row matches.
     */
    private AccountItem selectedChild;
    private ChooserAdapterListener listener;

    /**
     * Android runs performFiltering on a worker thread and publishResults on the main thread, so
     * the full list is copied under its lock before being read, and only publishResults touches
     * visibleItems.
     */
    private final ChooserAdapterGroup searchFilter = new ChooserAdapterGroup() {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults result = new FilterResults();
            List<ChooserRow> filtered = new ArrayList<>();
            String pfx = prefix.toString().trim();
            List<ChooserRow> snapshot;
            synchronized (items) {
                snapshot = new ArrayList<>(items);
            }
            // With text, each row is rebuilt from its model with the trimmed text, and a rebuilt
            // row whose children list is null or empty is dropped; with blank text every row is
            // kept and the query is cleared, so the search is no longer active.
            if (LogUtils.hasText(pfx)) {
                query = pfx;
                for (ChooserRow item : snapshot) {
                    ChooserRow filteredItem = new ChooserRow(item.getModel(), pfx, item.getDisplayMode(), originalIds);
                    if (!LogUtils.isEmptyList(filteredItem.getChildren())) {
                        filtered.add(filteredItem);
                    }
                }
            } else {
                query = null;
                filtered.addAll(snapshot);
            }
            result.values = filtered;
            result.count = filtered.size();
            return result;
        }

        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            visibleItems.clear();
            visibleItems.addAll((Collection<ChooserRow>) results.values);
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return getSearchFilter();
    }

    public interface ChooserAdapterListener {

        void onItemSelected(AccountItem item);
    }

    public void setListener(ChooserAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * visibleItems must be set before findAccountItem, which searches it; a null or unmatched
     * account leaves no selection.
     */
    public ChooserAdapter(Context context, List<ChooserRow> items, Account account, Runnable changeCallback, final List<String> originalIds) {
        this.context = context;
        this.items = items;
        visibleItems = new ArrayList<>(items);
        selectedChild = findAccountItem(account);
        this.changeCallback = changeCallback;
        this.originalIds = new ArrayList<>(originalIds);
    }

    public void unregisterChangeCallback() {
        // Undoes the subscriptions FetchDataViewHolder.bind makes, which all share changeCallback.
        TradingControl.getInstance().getAllocationHolder().getDataManager().removeListener(changeCallback);
    }

    void replaceAll(List<ChooserRow> newItems) {
        // The shown list is reset to the full new list; if a search is active, filter runs again
        // with the saved query and, being asynchronous, replaces the shown list later through
        // publishResults, so the unfiltered rows are drawn in between.
        visibleItems.clear();
        synchronized (items) {
            items.clear();
            visibleItems.addAll(newItems);
            items.addAll(newItems);
        }
        if (searchFilter.isActive()) {
            searchFilter.filter(searchFilter.query);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // viewType is the ItemType ordinal returned by getItemViewType, so the two must stay in
        // step; a type not handled below leaves the holder null.
        ChooserItem.ItemType type = ChooserItem.ItemType.values()[viewType];
        switch (type) {
            case EXPANDABLE: {
                View view = LayoutInflater.from(context)
                        .inflate(AppResources.LayoutIds.expandable_list_group, parent, false);
                holder = new GroupViewHolder(view);
                break;
            }
            case CHILD: {
                View view = LayoutInflater.from(context)
                        .inflate(AppResources.LayoutIds.expandable_list_item, parent, false);
                holder = new ChildViewHolder(view);
                break;
            }
            case FETCH_DATA: {
                View view = LayoutInflater.from(context)
                        .inflate(AppResources.LayoutIds.expandable_list_fetch_data_item, parent, false);
                holder = new FetchDataViewHolder(view);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Groups are drawn from their own toString and level; an account row is highlighted when
        // it equals selectedChild.
        ChooserItem item = getNode(position);
        if (item.getType() == ChooserItem.ItemType.EXPANDABLE) {
            ((GroupViewHolder) holder).bind(item.toString(), item.isExpanded(), item.getLevel());
        } else if (item.getType() == ChooserItem.ItemType.CHILD) {
            final AccountItem ci = (AccountItem) item;
            ((ChildViewHolder) holder).bind(ci, ci.equals(selectedChild));
        } else if (item.getType() == ChooserItem.ItemType.FETCH_DATA) {
            ((FetchDataViewHolder) holder).bind((FetchingItem) item);
        }
    }

    @Override
    public int getItemCount() {
        // Counts each reachable row once: every item, plus the children of expanded groups, under
        // the single-row rule of activeList.
        return countRows(activeList(), false);
    }

    @Override
    public int getItemViewType(int position) {
        return getNode(position).getType().ordinal();
    }

    public int getVisibleCount() {
        // Counts only leaf rows, accounts and loading rows, and looks inside every group whether
        // expanded or not; two groups of 3 and 4 accounts give 7.
        return countRows(visibleItems, true);
    }

    /**
     * Indexes the top-level rows, not adapter positions; when only one row is shown those differ,
     * since the list then shows that row's children.
     */
    public ChooserRow getItemAt(int groupPosition) {
        return visibleItems.get(groupPosition);
    }

    public AccountItem findAccountItem(Account account) {
        return findAccountItem(visibleItems, account);
    }

    public int getTopLevelCount() {
        return visibleItems.size();
    }

    public boolean expandByIds(String str) {
        // Splits on SEPARATOR, the inverse of serializeExpandedIds; returns whether any group was
        // opened.
        List<String> ids = StringUtils.splitToList(LogUtils.normalizeText(str), SEPARATOR);
        return expandByIds(visibleItems, ids);
    }

    public String serializeExpandedIds() {
        StringBuilder ids = new StringBuilder();
        appendExpandedIds(visibleItems, ids);
        return ids.toString();
    }

    /**
     * If all accounts fit in nitems rows, every top-level row is expanded; with nitems 10 and 12
     * accounts, only the top-level row holding the selection is expanded.
     */
    public void expandGroupWithSelected(int nitems) {
        // Leaves are counted with getVisibleCount, collapsed groups included; only top-level rows
        // are opened here, so nested groups keep their state.
        boolean isMultiLine = getVisibleCount() <= nitems;
        if (isMultiLine) {
            for (ChooserRow item: visibleItems) { item.setExpanded(true); }
        } else if (selectedChild != null) {
            // findChild looks two levels deep, so an account nested further is not found and only
            // logged.
            ChooserRow group = findChild(selectedChild);
            if (group != null) {
                group.setExpanded(true);
            } else {
                LogUtils.logFailure("ExpandableAllocationListAdapter.expandGroupWithSelectedItemOrAllIfCanFit: failed to find " + selectedChild);
            }
        }
    }

    public int getSelectedPosition() {
        // findPosition returns the last position reached and the match, or -1 in the second slot;
        // a selection inside a collapsed group has no position.
        return (selectedChild != null ? findPosition(activeList(), selectedChild, -1)[1] : -1);
    }

    // a single top-level row is shown through its children only
    private List<? extends ChooserItem> activeList() {
        return (visibleItems.size() == 1 ? visibleItems.get(0).getChildren() : visibleItems);
    }

    private int countRows(List<? extends ChooserItem> items, boolean visibleOnly) {
        int result = 0;
        for (ChooserItem item : items) {
            // With visibleOnly the group rows themselves are skipped and every group is entered;
            // without it each item counts and only expanded groups are entered.
            result += (!visibleOnly || !item.isExpandable() ? 1 : 0);
            result += (item.isExpandable() && (item.isExpanded() || visibleOnly) ? countRows(item.getChildren(), visibleOnly) : 0);
        }
        return result;
    }

    /**
     * Depth-first; the first account row whose account matches is returned, and loading rows are
     * skipped.
     */
    private AccountItem findAccountItem(List<? extends ChooserItem> items, Account account) {
        for (int i = 0; i < items.size(); i++) {
            ChooserItem item = items.get(i);
            if (item.isExpandable()) {
                AccountItem ci = findAccountItem(item.getChildren(), account);
                if (ci != null) {
                    return ci;
                }
            } else if (item.getType() != ChooserItem.ItemType.FETCH_DATA && LogUtils.sameAccount(((AccountItem) item).getAccount(), account)) {
                return (AccountItem) item;
            }
        }
        return null;
    }

    private ChooserItem getNode(int position) {
        return findNode(activeList(), position).item;
    }

    private NodeRef findNode(List<? extends ChooserItem> items, int position) {
        // position counts down as rows are passed, and the row on which it reaches -1 is the
        // target. With group A expanded over a1 and a2, then B, position 2 goes to 1 at A, 0 at a1
        // and -1 at a2, so a2 is returned; position 3 reaches B.
        NodeRef result = new NodeRef(null, position);
        for (int i = 0; i < items.size() && position > -1; i++) {
            ChooserItem item = items.get(i);
            position--;
            result = new NodeRef(item, position);
            if (item.isExpandable() && item.isExpanded()) {
                result = findNode(item.getChildren(), position);
                // An expanded group with no children yields a null item from the recursion, so the
                // group itself stands.
                if (result.item == null) {
                    result = new NodeRef(item, position);
                } 
            } 
            // Carries the count left after this subtree into the next sibling; once it is -1 the
            // loop stops.
            position = result.position;
        }
        return result;
    }
    
    /**
     * Every group at any depth whose key is listed is opened, and unlisted groups are still
     * searched; groups sharing a key open together, and none is closed.
     */
    private boolean expandByIds(List<? extends ChooserItem> items, final List<String> ids) {
        boolean result = false;
        for (ChooserItem item : items) {
            if (item.isExpandable()) {
                if (ids.contains(item.getKey())) {
                    item.setExpanded(true);
                    result = true;
                }
                result = expandByIds(item.getChildren(), ids) || result;
            }
        }
        return result;
    }

    private void appendExpandedIds(List<? extends ChooserItem> items, StringBuilder ids) {
        for (ChooserItem item : items) {
            if (item.isExpandable() && item.isExpanded()) {
                // Keys go out depth-first, parent before child, and only expanded groups are
                // entered, so a group open under a closed parent is not saved.
                if (ids.length() > 0) { ids.append(SEPARATOR); }
                ids.append(item.getKey());
                appendExpandedIds(item.getChildren(), ids);
            }
        }
    }

    /**
     * Returns the top-level row whose child or grandchild equals the given item.
     */
    private ChooserRow findChild(ChooserItem child) {
        for (int i = 0; i < visibleItems.size(); i++) {
            ChooserRow parent = visibleItems.get(i);
            for (ChooserItem item : parent.getChildren()) {
                if (item.getType() == ChooserItem.ItemType.CHILD) {
                    if (child.equals(item)) {
                        return parent;
                    }
                } else if (item.getType() == ChooserItem.ItemType.EXPANDABLE) {
                    for (ChooserItem grandItem : item.getChildren()) {
                        if (child.equals(grandItem)) {
                            return parent;
                        }
                    }
                }
            }
        }
        return null;
    }

    private int[] findPosition(List<? extends ChooserItem> items, AccountItem child, int position) {
        // Result is {last position used, match position or -1}, counted in the same order as
        // findNode. With A expanded over a1 and a2, looking for a2 from -1 gives A 0, a1 1, a2 2
        // and returns {2, 2}.
        for (int i = 0; i < items.size(); i++) {
            position++;
            ChooserItem item = items.get(i);
            if (item.isExpandable()) {
                if (item.isExpanded()) {
                    int[] result = findPosition(item.getChildren(), child, position);
                    if (result[1] != -1) {
                        // A match inside a subtree is returned with its position in both slots.
                        return new int[] {result[0], result[0]};
                    }
                    // No match below: continue from the last position the subtree used, so its
                    // rows stay counted.
                    position = result[0];
                }
            } else if (LogUtils.sameAccountItem((AccountItem) item, child)) {
                return new int[] {position, position};
            } 
        }
        return new int[] {position, -1};
    }

    /**
     * Pairs the row a walk stopped on with the count still left; the item is null only when the
     * walked list was empty.
     */
    private class NodeRef {
        ChooserItem item;
        int position;

        NodeRef(ChooserItem item, int position) {
            this.item = item;
            this.position = position;
        }
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final ChevronView chevron;
        private final float leftGap;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(AppResources.ViewIds.expandable_list_title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the group at this row and redraws everything, because the number of
                    // rows below it changes.
                    ChooserItem edmNode = getNode(getAdapterPosition());
                    edmNode.setExpanded(!edmNode.isExpanded());
                    setChevronExpanded(edmNode.isExpanded());
                    notifyDataSetChanged();
                }
            });
            chevron = (ChevronView) itemView.findViewById(AppResources.ViewIds.expandable_list_chevron);
            leftGap = ResourceLookup.getDimension(AppResources.DimenRes.expandable_item_left_gap);
        }

        public void bind(String title, boolean isExpanded, int level) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chevron.getLayoutParams();
            // leftGap is cast to int before multiplying, so a gap of 12.7 at level 2 gives 24, not
            // 25.
            params.setMargins((int) leftGap * level, 0, 0, 0);
            titleView.setTypeface(null, (level == 0 ? Typeface.BOLD : Typeface.NORMAL));
            titleView.setText(title);
            setChevronExpanded(isExpanded);
        }

        private void setChevronExpanded(boolean isExpanded) {
            chevron.setDirection(isExpanded ? ChevronDrawable.Direction.DOWN : ChevronDrawable.Direction.RIGHT);
        }
    }

    private class ChildViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final int pendingColor;
        private final float leftGap;
        private final View view;
        private TextView extraText;

        public ChildViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            titleView = (TextView) itemView.findViewById(AppResources.ViewIds.expandable_list_item);
            pendingColor = ViewUtils.resolveColor(itemView.getContext(), AppResources.ColorIds.positive_green_60);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the tapped account as the selection before telling the listener; the
                    // list itself is not rebound here.
                    ChooserAdapter.this.selectedChild = (AccountItem) getNode(getAdapterPosition());
                    if (listener != null) {
                        listener.onItemSelected(ChooserAdapter.this.selectedChild);
                    }
                }
            });
            leftGap = ResourceLookup.getDimension(AppResources.DimenRes.expandable_item_left_gap);
        }

        public void bind(AccountItem ci, boolean isSelected) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            params.setMargins((int) leftGap * ci.getLevel(), 0, 0, 0);
            titleView.setText(ci.toString());
            // Pending marking is applied only while an allocation is active; the selector
            // background is put back for non-pending rows because holders are reused for other
            // accounts.
            if (TradingControl.getInstance().hasActiveAllocation()) {
                // The extra text view is looked up once and kept for this holder.
                if (extraText == null) {
                    extraText = (TextView) view.findViewById(AppResources.ViewIds.extra_text_id);
                }
                boolean pending = ci.getAccount().isPending();
                if (pending) {
                    view.setBackgroundColor(pendingColor);
                } else {
                    view.setBackground(ResourceLookup.getDrawable(AppResources.DrawableRes.expandable_list_item_selector));
                }
                extraText.setText(pending ? ResourceLookup.getString(AppResources.StringRes.PENDING) : "");
            }
            view.setSelected(isSelected);
        }
    }

    private class FetchDataViewHolder extends RecyclerView.ViewHolder {

        private final View progressBar;
        private final TextView titleView;
        private final float leftGap;

        public FetchDataViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(AppResources.ViewIds.expandable_list_item_progress_bar);
            titleView = (TextView) itemView.findViewById(AppResources.ViewIds.expandable_list_item);
            leftGap = ResourceLookup.getDimension(AppResources.DimenRes.expandable_item_left_gap);
        }

        public void bind(FetchingItem item) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            params.setMargins((int) leftGap * item.getLevel(), 0, 0, 0);
            titleView.setText(item.toString());
            // Each bind subscribes changeCallback for this account's sub-account data, so a
            // loading row that is redrawn subscribes again; unregisterChangeCallback removes it.
            TradingControl.getInstance().getAllocationHolder().getDataManager().subscribe(AllocationDataRequestManager.DataType.SUB_ACCOUNTS, item.getAccount(), changeCallback);
        }
    }

    /**
     * Filter that remembers the last non-blank query; the adapter's performFiltering sets query,
     * so isActive reflects the latest search run.
     */
    public static abstract class ChooserAdapterGroup extends Filter {
        protected String query;

        public boolean isActive() {
            return LogUtils.hasText(query);
        }

        /** Search results are shown with every group open. */
        public boolean isExpandAll() {
            return isActive();
        }
    }

    public ChooserAdapterGroup getSearchFilter() {
        return searchFilter;
    }
}
