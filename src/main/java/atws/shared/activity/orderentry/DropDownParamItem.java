/*
 * A generic order-entry row whose value is picked from a list shown in a drop-down wheel. The row
 * keeps three things: the full item list, an adapter holding the filtered items plus an optional
 * pending item, and the wheel that displays that adapter. setItems rebuilds the adapter and keeps
 * the old selection if it passes the filter. A pick in the wheel flows through
 * DropDownWheel.onSelectionChanged to the row's listener. onValidityChanged swaps the editor for a
 * plain value view when the value is shown or at most one item is left. The inner DropDownHost
 * supplies the wheel's anchor, adapter, formatting and parsing. Its IBot, preset and
 * decision-maker hooks only log unless a subclass overrides them.
 */
package atws.shared.activity.orderentry;

import contract.SecType;
import pricing.MarketRecord;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.Filter;
import app.LogUtils;
import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import app.order.OrderRules;
import app.order.OrderRulesResponse;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

public abstract class DropDownParamItem<T> extends FieldRow<T> {

    /**
     * Pixel sizes read once, when the class loads.
     */
    static final int wheelMinWidth = ResourceLookup.getDimensionPixels(AppResources.DimenRes.wheel_for_drop_item_min_width);

    static final int dropRightMargin = ResourceLookup.getDimensionPixels(AppResources.DimenRes.dialog_drop_dwn_right_margin);
    private static final Rect innerTouchRect = new Rect(-20, -20, 20, 20);
    /**
     * Reaches 60 to the left where the inner rect reaches 20. The host hands both rects to the
     * wheel through getAnchorRect and getAnchorRect2.
     */
    static final Rect outerTouchRect = new Rect(-60, -20, 20, 20);
    private final TextView valueView2;
    private DropDownFieldBase<T> wheel;
    /**
     * The full, unfiltered list. The adapter holds the filtered entries instead.
     */
    private List<T> items;
    private ArrayAdapter<T> adapter;
    private Filter filter;
    private OrderRulesResponse dataSource;
    /**
     * Set by setItems and onValueBound to the entry the wheel should show.
     */
    private T selectedItem;
    /**
     * Extra entry appended after filtering. It reaches the adapter only while the read-only order
     * book flag is on.
     */
    private T pendingItem;

    protected void setSource(OrderRulesResponse a_) {
        dataSource = a_;
    }

    void setFilter(Filter a_) {
        filter = a_;
    }

    /**
     * @return the separate view showing the selected value, null when the row has none
     */
    protected TextView getValueView2() {
        return valueView2;
    }

    /**
     * @return the security type of the contract the order is for, NONE without a contract
     */
    public SecType getSecType() {
        MarketRecord record = getState();
        return record != null ? SecType.byCode(record.getSecTypeCode()) : SecType.NONE;
    }

    protected DropDownFieldBase<T> getWheel() {
        return wheel;
    }

    protected List<T> getItems() {
        return items;
    }

    Filter getFilter() {
        return filter;
    }

    @Override
    protected OrderRulesResponse getRowModel() {
        return dataSource;
    }

    /**
     * Keeps the order rules that the row's choices come from.
     */
    @Override
    public void applyRules(OrderRulesResponse rules) {
        setSource(rules);
    }

    protected OrderRulesResponse getRules() {
        return dataSource;
    }

    protected ArrayAdapter<T> getAdapter() {
        return adapter;
    }

    /*
     * valueView2 - value holder
     */
    public DropDownParamItem(DialogHost u_, List<T> items_, View a_, int anchorId_, int valueRowId_, int valueId_, Listener c_) {
        super(u_.getActivity(), items_, a_, anchorId_, valueRowId_, c_, u_);
        // Integer.MAX_VALUE means the row has no separate value view, and valueView2 stays null.
        TextView vv = valueId_ != Integer.MAX_VALUE ? (TextView) a_.findViewById(valueId_) : null;
        valueView2 = vv;
        // wheel is assigned only in createDialogHost, so it must already exist by this point.
        wheel.bindView();
    }

    @Override
    protected DialogAnchoredControl createDialogHost(Activity a_) {
        // Stored in the field before being returned, because setupAdapter and the other methods
        // use the field.
        wheel = makeWheel(createHost(a_));
        return wheel;
    }

    protected DropDownFieldBase<T> makeWheel(DropDownHost a_) {
        return new DropDownWheel(a_);
    }

    protected DropDownHost createHost(Activity a_) {
        return new DropDownHost(a_);
    }

    @Override
    protected void setupAdapter(Activity a_, List<T> b_) {
        items = b_;
        // The adapter gets its own list. Clearing and refilling it in setItems therefore leaves
        // items untouched.
        adapter = createAdapter(a_, new ArrayList<T>(b_), wheel);
        T currentValue = getCurrentValue();
        if (currentValue != null) {
            wheel.setSelectedItem(currentValue);
        } else {
            // With no current value, the first entry is selected.
            wheel.selectPosition(0);
        }
    }

    protected DropDownFieldBase.DropDownAdapter<T> createAdapter(Activity a_, List<T> b_, DropDownFieldBase<T> d_) {
        return new DropDownFieldBase.DropDownAdapter<T>(a_, AppResources.LayoutIds.order_entry_spinner_item_new, b_, d_);
    }

    protected void onSelectionChanged(T o_, T n_) {
        Listener c = getCallback();
        // A TriValueListener receives both the new and the old value. A plain listener receives
        // only the new one.
        if (c instanceof TriValueListener) {
            ((TriValueListener) c).onValuesChanged(this, n_, o_);
        } else {
            c.onChanged(this, n_);
        }
        // Example: the adapter holds one entry X and n_ is X. Its position is 0, so the value is
        // valid and the row switches to the value view.
        boolean doApply = isValueShown() || (hasSingleItem() && isValidValue(n_));
        if (doApply) {
            getValueView().setText(formatValue(n_));
            onValidityChanged(true);
        }
    }

    protected void setItems2(List<T> b) {
        // A null list is ignored, so setItems(null) rebuilds the adapter from the previous items.
        if (b != null) {
            items = b;
        }
    }

    @Override
    public void setItems(List<T> b) {
        setItems2(b);
        T oldSelected = wheel.getSelectedItem();
        // Change notification is off while the adapter is cleared and refilled. A single
        // notifyDataSetChanged at the end refreshes the view and turns notification back on.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        boolean newSelected = false;
        // When items is null or empty, the adapter stays empty and selectedItem keeps its old
        // value.
        if (items != null && !items.isEmpty()) {
            for (T n : items) {
                if (filter != null && !filter.accept(n)) {
                    continue;
                }
                adapter.add(n);
                // Only the first entry equal to the old selection updates the display. Null equals
                // null here.
                if (!newSelected && LogUtils.equalsNullSafe(oldSelected, n)) {
                    newSelected = true;
                    updateDisplay(n);
                }
            }

            // Example: old selection B, items A, B, C, and the filter rejects B. B never matches,
            // so the selection falls to A at position 0. With nothing passing the filter, the
            // selection becomes null.
            if (newSelected && oldSelected != null) {
                selectedItem = oldSelected;
                updateDisplay(selectedItem);
                wheel.selectPosition(adapter.getPosition(selectedItem));
            } else if (adapter.getCount() > 0) {
                selectedItem = adapter.getItem(0);
                updateDisplay(selectedItem);
                wheel.selectPosition(0);
            } else {
                selectedItem = null;
            }
        }
        // Added after filtering, so the pending entry skips the filter and lands at the end.
        addPendingItem();
        updateValidity();
        adapter.notifyDataSetChanged();
    }

    /**
     * Remembers an extra item for the list unless one is already set.
     */
    void setPendingItem(T l_) {
        // Only the first pending entry is kept until clearPendingItem. Every setItems adds it
        // again.
        if (pendingItem == null) {
            pendingItem = l_;
            addPendingItem();
        }
    }

    void clearPendingItem() {
        pendingItem = null;
    }

    private void addPendingItem() {
        if (TradingControl.getInstance().getReadOnlyState().getOrderBook() && pendingItem != null) {
            adapter.add(pendingItem);
        }
    }

    protected boolean containsItem(T deft_) {
        // Checks the full list, not the adapter. items must be non-null; applyValue creates it
        // before calling this.
        return items.contains(deft_);
    }

    @Override
    public void applyValue(T a) {
        if (items == null) {
            items = new ArrayList<>();
        }

        // A new value is appended to items but not to the adapter. isValidValue stays false for it
        // until setItems rebuilds the adapter.
        if (a != null && !containsItem(a)) {
            items.add(a);
        }
        super.applyValue(a);
        boolean doApply = isValueShown() || (isValidValue(a) && hasSingleItem());
        onValidityChanged(doApply);
    }

    /**
     * Checking valid value - that it is in list
     */
    @Override
    public boolean isValidValue(T o_) {
        // Valid means present in the adapter, that is, among the filtered entries plus the pending
        // entry.
        return adapter.getPosition(o_) >= 0;
    }

    @Override
    protected void onValueBound(T h) {
        int cp = wheel.getSelectedPosition();
        selectedItem = h;
        // A null value maps to position -1, which is passed to the wheel.
        int newPosition = h == null ? -1 : adapter.getPosition(selectedItem);
        // The wheel moves only when the position differs; otherwise only its text is refreshed.
        if (newPosition != cp) {
            wheel.selectPosition(newPosition);
        } else {
            wheel.updateText();
        }
        updateValidity();
    }

    @Override
    public T getCurrentValue() {
        // In value-shown mode the row's own value wins over the wheel's selection.
        return isValueShown() ? getValue() : wheel.getSelectedItem();
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        adapter.notifyDataSetChanged();
        ViewUtils.setVisibility(valueView2, isComplete());
    }

    @Override
    protected void applyVisibility() {
        boolean v = isValueShown();
        T val = getCurrentValue();
        // The value view is used when the value is shown, or when the single remaining entry is
        // valid.
        boolean doApply = v || (isValidValue(val) && hasSingleItem());
        onValidityChanged(doApply);
    }

    @Override
    public void setEnabledState(boolean e) {
        super.setEnabledState(e);
        T val = getCurrentValue();
        // A disabled row also switches to the value view.
        boolean doApply = isValueShown() || !e || (isValidValue(val) && hasSingleItem());
        onValidityChanged(doApply);
    }

    /**
     * Make item value-style switch.
     */
    @Override
    protected void onValidityChanged(boolean value_) {
        // True hides the editor and shows the value view; false does the reverse.
        getEditView().setVisibility(value_ ? View.GONE : View.VISIBLE);
        getValueView().setVisibility(value_ ? View.VISIBLE : View.GONE);
        if (wheel != null) { // the wheel may not be created yet
            wheel.setValueMode(value_);
        }
    }

    @Override
    public void setVisible(boolean v) {
        super.setVisible(v);
        if (v) {
            resetWheel();
        }
    }

    @Override
    public void updateVisibility() {
        super.updateVisibility();
        resetWheel();
    }

    protected void resetWheel() {
        // The touch delegate is rebuilt each time the row is made visible and on every
        // updateVisibility.
        wheel.createTouchDelegate();
    }

    public void syncWheel() {
        // Pushes the row's current value into the wheel, or the first position if there is none,
        // then commits it.
        if (getCurrentValue() != null) {
            wheel.setSelectedItem(getCurrentValue());
        } else {
            wheel.selectPosition(0);
        }
        wheel.commitSelection();
    }

    protected abstract T parseItem(String data_);

    @Override
    protected String createErrorMessage() {
        String rv = null;
        OrderRulesResponse s = getRowModel();
        OrderRules pr = s != null ? s.getPriceRules() : null;
        // The price rules' error wins. The base message is used when there are no rules or the
        // error is empty.
        if (pr != null) {
            rv = pr.getError();
        }
        if (!LogUtils.isNotEmpty(rv)) {
            rv = super.createErrorMessage();
        }
        return rv;
    }

    /**
     * Adapts the row to the wheel's host interface. beginUpdate and endUpdate call the same IBot
     * and preset hooks as onAskIbot and onEditPreset, and onDataChanged calls the decision-maker
     * hook.
     */
    protected class DropDownHost extends RowDialogHost implements DropDownFieldBase.DropDownFieldHost<T> {

        public DropDownHost(Activity a_) {
            super(a_);
        }

        @Override
        public View getAnchor() {
            return getEditView();
        }

        @Override
        public void onAskIbot() {
            openIBot();
        }

        @Override
        public void onEditPreset() {
            openPresetEditor();
        }

        @Override
        public ViewGroup getParentView() {
            return getOwner().getContainer();
        }

        @Override
        public boolean isEnabled() {
            // The wheel is enabled only while the row is complete.
            return isComplete();
        }

        @Override
        public ArrayAdapter<T> getAdapter() {
            return adapter;
        }

        @Override
        public TextView getTextView() {
            return valueView2;
        }

        @Override
        public Activity getActivity() {
            return DropDownParamItem.this.getOwner().getActivity();
        }

        @Override
        public Rect getAnchorRect() {
            return innerTouchRect;
        }

        @Override
        public Rect getAnchorRect2() {
            return outerTouchRect;
        }

        @Override
        public String formatItem(T adapterItem_) {
            return formatValue(adapterItem_);
        }

        @Override
        public T parseItem(String displayText_) {
            return DropDownParamItem.this.parseItem(displayText_);
        }

        @Override
        public void beginUpdate() {
            openIBot();
        }

        @Override
        public void endUpdate() {
            openPresetEditor();
        }

        @Override
        public String getDefaultText() {
            return getPresetName();
        }

        @Override
        public void onDataChanged() {
            openDecisionMaker();
        }

        @Override
        public float measureItem(TextPaint paint, T item_) {
            return paint.measureText(formatItem(item_));
        }
    }

    /**
     * Wheel whose selection changes are routed back into the enclosing row.
     */
    protected class DropDownWheel extends DropDownFieldBase<T> {

        public DropDownWheel(DropDownHost a_) {
            super(a_);
        }

        @Override
        protected void showDropDown(Activity a, View anchor_) {
            requestFocusOnRow();
            super.showDropDown(a, anchor_);
        }

        @Override
        protected void onSelectionChanged(T o_, T n_) {
            // Focus moves to the row before the listener runs.
            requestFocusOnRow();
            // A pick from the list is the user's change: the row turns active, as an edited value does.
            DropDownParamItem.this.setActive(true);
            DropDownParamItem.this.onSelectionChanged(o_, n_);
            // Text and validity are refreshed after the row's listener has seen the change.
            updateText();
            DropDownParamItem.this.updateValidity();
        }
    }

    protected boolean hasSingleItem() {
        // True for an empty adapter as well as for a single entry.
        return adapter.getCount() <= 1;
    }

    protected void openIBot() {
        warnUnsupported("openIBotActivity");
    }

    protected void openPresetEditor() {
        warnUnsupported("openPresetEditor");
    }

    protected String getPresetName() {
        warnUnsupported("getOrderPresetName");
        return "";
    }

    protected void openDecisionMaker() {
        warnUnsupported("openDecisionMakerEditor");
    }

    private void warnUnsupported(String operation) {
        // The log names the operation and the runtime class, which shows which subclass lacks an
        // override.
        LogUtils.logMessage(String.format("%s isn't supported by %s", operation, getClass().getName()));
    }
}
