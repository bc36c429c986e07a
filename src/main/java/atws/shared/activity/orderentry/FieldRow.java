package atws.shared.activity.orderentry;

import static app.LogUtils.equalsText;
import static app.LogUtils.isNotEmptyText;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import app.order.FieldTag;
import app.order.OrderRules;
import app.order.OrderRulesResponse;
import pricing.MarketRecord;

/**
 * Base for one order-entry row holding a value of type T, with optional edit, value and label
 * views found inside the row view.
 */
public abstract class FieldRow<T> implements BaseOrderRow {
    private boolean active;
    private boolean visible;
    private boolean valueShown;
    private boolean enabled = true;
    private boolean dataValid;
    private boolean readOnly;
    private T value;
    private String errorMessage;
    private T defaultValue;
    private android.view.View rowView;
    private DialogHost owner;
    private MarketRecord state = MarketRecord.EMPTY;
    private TextView valueView;
    private View editView;
    private TextView labelView;
    private Listener callback;
    private DialogAnchoredControl dialogHost;
    private boolean modified;
    private boolean pinned;
    private boolean touched;
    private boolean disabled;
    private static final String okLabel = ResourceLookup.getString(AppResources.StringRes.OK_UPPERCASE);
    
    public FieldRow(
            final Activity activity,
            List<T> items,
            View rowView,
            int editsViewId,
            int valueViewId,
            Listener listener,
            DialogHost owner) 
    {
        this.owner = owner;
        // Only owners implementing DialogActivityContract supply settings; otherwise, including a
        // null owner, the row keeps MarketRecord.EMPTY.
        this.state = owner instanceof DialogActivityContract ? 
                     ((DialogActivityContract) owner).getSettings() :
                     MarketRecord.EMPTY;
        this.rowView = rowView;
        // Integer.MAX_VALUE is the "no such view" marker: passing it leaves editView null, and
        // every later use of editView checks for null.
        this.editView = editsViewId != Integer.MAX_VALUE ? rowView.findViewById(editsViewId) : null;
        if (editView != null) {
            ViewUtils.setContentDescription(editView, AppResources.StringRes.EDIT, "EDIT");
        }
        
        // Same MAX_VALUE marker as the edit view; a row without a value view must not call
        // setDisplayText, which dereferences it unchecked.
        this.valueView = valueViewId != Integer.MAX_VALUE ? (TextView) rowView.findViewById(valueViewId) : null;
        
        View lblView = rowView.findViewById(AppResources.ViewIds.RowLabel);
        this.labelView = lblView != null ? (TextView) lblView : null;
        if (labelView != null) {
            // Tapping the label opens dialog 124 with the text from createErrorMessage, which is
            // null unless a subclass overrides it.
            labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ERROR_MESSAGE", createErrorMessage());
                    activity.showDialog(124, bundle);
                }
            });
            // Starts disabled so the tap does nothing until applyValidity enables the label for an
            // invalid row.
            labelView.setEnabled(false);
        }
        // Inside a DialogMarker activity the row gets the side gap on the left and no right
        // padding; top and bottom padding are kept.
        if (activity instanceof DialogMarker) {
            this.rowView.setPadding(
                getSideGap(),
                this.rowView.getPaddingTop(), 
                0, 
                this.rowView.getPaddingBottom());
        }
        // Order matters: onInit runs before the dialog host and adapter are created, and the
        // listener is stored only after setupAdapter, so getCallback returns null while those run.
        onInit();
        this.dialogHost = createDialogHost(activity);
        setupAdapter(activity, items);
        this.callback = listener;
        
        int rowIdRes = getRowIdRes();
        // getRowIdRes is overridable; the default MAX_VALUE leaves focusView null, making
        // requestFocusOnRow a no-op.
        focusView = rowIdRes != Integer.MAX_VALUE ? ViewUtils.findViewById(getRowView(), rowIdRes) : null;
    }

    public FieldRow(
            final Activity activity,
            List<T> items,
            View rowView,
            int editsViewId,
            int valueViewId,
            Listener listener) 
    {
        // Convenience form with a null owner, so state stays MarketRecord.EMPTY.
        this(activity, items, rowView, editsViewId, valueViewId, listener, null);
    }

    protected View getEditView() {
        return editView;
    }

    protected TextView getValueView() {
        return valueView;
    }

    protected TextView getLabelView() {
        return labelView;
    }

    protected Listener getCallback() {
        return callback;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isValueShown() {
        return valueShown;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }
    
    protected boolean isReadOnly() {
        return readOnly;
    }
    
    protected boolean isDataValid() {
        return dataValid;
    }

    public View getRowView() {
        return rowView;
    }

    public T getValue() {
        return value;
    }

    protected DialogAnchoredControl getDialogHost() {
        return dialogHost;
    }

    public Dialog getDialog() {
        return getDialogHost().getDialog();
    }

    /**
     * Returns the string stored by setLabel; both use the errorMessage field.
     */
    public String getKey() {
        return errorMessage;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    protected DialogHost getOwner() {
        return owner;
    }

    protected MarketRecord getState() {
        return state;
    }

    /**
     * @return the value last applied, whatever the editor shows now
     */
    protected T getStoredValue() {
        return value;
    }

    protected void setCurrentValue(T value) {
        this.value = value;
    }

    protected int getRowIdRes() {
        return Integer.MAX_VALUE;
    }
    
    private final View focusView;
    protected View getFocusView() {
        return focusView; 
    }

    protected abstract void setupAdapter(Activity activity, List<T> items);
    public abstract void bindModel(Object model);
    
    protected int getSideGap() {
        return ResourceLookup.getDimensionPixels(AppResources.DimenRes.order_entry_row_side_gap);
    }

    protected abstract void setItems(List<T> items);

    public void setActive(boolean active) {
        this.active = active;
    }
    
    protected void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
    
    public void setDataValid(boolean dataValid) {
        this.dataValid = dataValid;
    }

    public void setLabel(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Stores the default value only; the current value is changed through setValue, applyValue or
     * setCurrentValue.
     */
    public void setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Makes the value current and shows it; editable rows also tell their listener.
     */
    public void setValue(T value) {
        applyValue(value);
    }

    public boolean allowsEmpty() {
        return false;
    }

    public FieldTag getEmptyValue() {
        return OrderPage.noneParam;
    }

    public boolean isValidValue(T value) {
        return true;
    }

    public boolean isCurrentValueValid() {
        // Validity is judged on getCurrentValue, which subclasses supply, not on the stored value
        // field.
        return isValidValue(getCurrentValue());
    }

    protected String createErrorMessage() {
        return null;
    }

    protected OrderRulesResponse getRowModel() {
        return null;
    }

    public int getMaxValues() {
        return Integer.MAX_VALUE;
    }

    public void onInit() {}

    public boolean isComplete() {
        // Complete needs both flags set; they are set only from outside through setActive and
        // setDataValid.
        return isActive() && isDataValid();
    }

    public String getDisplayText() {
        T currentValue = getCurrentValue();
        // A null current value gives null text here, whereas updateDisplay shows an empty string
        // instead.
        return currentValue != null ? formatValue(currentValue) : null;
    }

    public void updateVisibility() {}

    public void setVisible(boolean visible) {
        this.visible = visible;
        rowView.setVisibility(this.visible ? View.VISIBLE : View.GONE);
    }

    public void attachDialog(Dialog dialog) {
        getDialogHost().showDialog(dialog);
    }

    protected abstract T parseValue(String text);

    protected abstract String formatValue(T value);

    /**
     * Default host is anchorless: parent view and anchor are null, isAttached is false and
     * drop-down or selection do nothing.
     */
    protected DialogAnchoredControl createDialogHost(final Activity activity) {
        RowDialogHost host = new RowDialogHost(activity);
        return new DialogAnchoredControl(host) {
            @Override
            protected void onItemSelected(int position) {}
            @Override
            protected void showDropDown(Activity act, View anchor) {}
        };
    }

    public void onDataChanged() {}

    protected void updateDisplay(T value) {
        String text = value != null ? formatValue(value) : "";
        setDisplayText(text);
    }

    public void setDisplayText(String text) {
        getValueView().setText(text);
    }

    /**
     * Stores the value, refreshes the text, then notifies the subclass; the change listener is not
     * called here.
     */
    public void applyValue(T value) {
        this.value = value;
        updateDisplay(value);
        onValueBound(value);
    }

    protected abstract void onValueBound(T value);

    public abstract T getCurrentValue();

    public void setValueShown(boolean value) {
        this.valueShown = value;
        applyVisibility();
    }

    protected void applyVisibility() {
        if (editView != null) {
            // The edit view hides only when a value view exists to replace it, so a row is never
            // left with neither view shown.
            editView.setVisibility(valueShown && valueView != null ? View.GONE : View.VISIBLE);
        }
        if (valueView != null) {
            valueView.setVisibility(valueShown ? View.VISIBLE : View.GONE);
        }
    }

    public void setEnabledState(boolean enabled) {
        this.enabled = enabled;
        if (editView != null) {
            editView.setEnabled(enabled);
        }
    }

    public void reset() {
        getDialogHost().dismiss();
    }

    /**
     * The field this row edits; rows that edit a named field override it. Defaults to the tag
     * validity and errors are matched by.
     */
    public FieldTag getFieldTag() {
        return getEmptyValue();
    }

    /**
     * FIX tag number of the field in the order's price rules list, or null for rows the price rules
     * do not name.
     */
    public Integer getFixTag() {
        return null;
    }

    /**
     * Applies the order rules to the row; rows whose values depend on the rules override it.
     */
    public void applyRules(OrderRulesResponse rules) {}

    /**
     * Binds the row to new order data; by default the data is taken as the row's model.
     */
    public void applyData(Object data) {
        bindModel(data);
    }

    /**
     * Shown means the row view is visible on screen in its layout.
     */
    public boolean isShown() {
        return rowView != null && rowView.getVisibility() == View.VISIBLE;
    }

    public boolean isValueSet() {
        return getCurrentValue() != null;
    }

    /**
     * @return the current value as the row displays it, null when it has none
     */
    public String getValueString() {
        return getDisplayText();
    }

    public boolean isValid(T value) {
        return isValidValue(value);
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * A modified row was changed by the user, so later order data does not overwrite it.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * A pinned row always takes new order data, even when modified.
     */
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * A forced row keeps its value: new order data is not applied to it.
     */
    public boolean isForced() {
        return false;
    }

    public boolean isTouched() {
        return touched;
    }

    /**
     * Touched marks a value set on the user's behalf since the last clear.
     */
    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        setEnabledState(!disabled);
    }

    /**
     * Refreshes how the row shows its validity after its value or flags changed.
     */
    public void updateState() {
        updateValidity();
    }

    /**
     * @return the label view showing the row's error, null for a row without a label
     */
    public TextView getErrorView() {
        return labelView;
    }

    /**
     * Releases the row's open dialog; the row is not used afterwards.
     */
    public void destroy() {
        reset();
    }

    protected void onValidityChanged(boolean isValid) {}
    protected void updateValidity() {
        applyValidity(isValidValue(getCurrentValue()));
    }
    
    protected void requestFocusOnRow() {
        if (focusView != null) {
            focusView.requestFocus();
        }
    }
    
    protected void applyValidity(boolean isValid) {
        TextView lbl = getLabelView();
        // Rows without a label cannot show validity, so even the background is left unchanged.
        if (rowView == null || lbl == null) {
            return;
        }
        // Label emphasis needs both a failed check and this field listed as invalid by the rules;
        // the background uses the check alone.
        boolean showInvalid = !isValid && hasSelectedValueInList();
        lbl.setEnabled(showInvalid);
        lbl.setTypeface(null, showInvalid ? Typeface.BOLD_ITALIC : Typeface.NORMAL);
        lbl.setTextColor(ViewUtils.getThemeColor(
                lbl.getContext(),
                showInvalid ? AppResources.ColorIds.negative_red_100 : AppResources.ColorIds.secondary_text));
        rowView.setBackgroundColor(ResourceLookup.getColor(isValid ?
                AppResources.ColorRes.transparent_black :
                AppResources.ColorRes.order_entry_invalid_row_background));
    }

    // True when the row model's rules list this row's field among the invalid ones.
    private boolean hasSelectedValueInList() {
        OrderRulesResponse model = getRowModel();
        OrderRules priceRules = model != null ? model.getPriceRules() : null;
        Set<Integer> invalidList = priceRules != null ? priceRules.getInvalidFields() : null;
        // Matching is by getFieldTag's id, which subclasses can override to name their field.
        return invalidList != null && invalidList.contains(getFieldTag().getId());
    }

    public static String trimOrEmpty(String value) {
        // Null or empty gives ""; a single space is kept as is; any other text is trimmed, so "  a
        // " becomes "a".
        return isNotEmptyText(value) ? 
               (!equalsText(" ", value) ? value.trim() : value) :
               "";
    }

    protected class RowDialogHost implements DialogAnchoredControl.DialogAnchorHost {
        private final Activity activity;

        public RowDialogHost(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public ViewGroup getParentView() {
            return null;
        }

        @Override
        public boolean isAttached() {
            return false;
        }

        @Override
        public View getAnchor() {
            return null;
        }

        @Override
        public View getSelectableView() {
            return rowView;
        }

        @Override
        public void onDialogShown(Dialog dialog) {}

        @Override
        public void onDialogDismissed() {}

        @Override
        public Rect getAnchorRect() {
            return null;
        }
    }

    public interface Listener {
        void onChanged(Object oldValue, Object newValue);
        /**
         * Shared listener that ignores every change, for rows that need no notification.
         */
        Listener NO_OP = new Listener() {
            @Override
            public void onChanged(Object oldValue, Object newValue) {}
        };
    }

    /**
     * Listener carrying an on/off flag, on by default; implementations check isEnabled to skip
     * events.
     */
    public static abstract class ToggleListener implements Listener {
        private boolean enabled = true;

        protected boolean isEnabled() {
            return enabled;
        }

        public void disable() {
            enabled = false;
        }

        public void enable() {
            enabled = true;
        }
    }

    public interface TriValueListener extends Listener {
        void onValuesChanged(Object value1, Object value2, Object value3);
    }

    /**
     * Listener written against the source and its new value; row changes reach it through onChanged.
     */
    public interface Callback extends Listener {
        void onValueChanged(Object source, Object value);

        @Override
        default void onChanged(Object source, Object value) {
            onValueChanged(source, value);
        }
    }

    /**
     * Callback that also receives the value a change replaced; rows reporting the previous value
     * call onValuesChanged(source, newValue, oldValue), which lands in onValueReplaced.
     */
    public interface ExtendedCallback extends Callback, TriValueListener {
        void onValueReplaced(Object source, Object value, Object previousValue);

        @Override
        default void onValuesChanged(Object source, Object value, Object previousValue) {
            onValueReplaced(source, value, previousValue);
        }
    }

    /**
     * Callback that can be switched off with disable() and back on with enable(); implementations
     * check isEnabled to skip changes while off.
     */
    public static abstract class ManagedCallback extends ToggleListener implements Callback {
    }
}
