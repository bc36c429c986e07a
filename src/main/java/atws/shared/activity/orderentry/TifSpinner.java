/*
 * Time-in-force drop-down row whose list can also carry two switch items, outside RTH and price
 * management algo, beside the regular time-in-force choices. bindModel reads an order display into
 * the selected item and into two nullable Boolean switch states. updateVisibility adds or removes
 * the switch marker items in the adapter according to the availability hooks. The custom adapter
 * draws those items as switches, whose changes flow through SwitchItemHolder back into the row's
 * state, text and listener. The protected hooks return fixed defaults here: outside RTH and algo
 * unavailable, nothing locked, no secondary value.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.LogUtils;
import app.order.OrderDisplay;
import app.order.TimeInForce;
import app.order.TimeInForceSpec;
import atws.shared.AppResources;
import atws.shared.util.ViewUtils;

/**
 * Time-In-Force drop-down field with outside RTH and price management algo switches.
 */
public class TifSpinner extends DropDownParamItem {
    /**
     * Read only by the failure log written when a source value matches no item.
     */
    private final String tifLabel;
    /**
     * Null means the order gave no usable value; the getters then read false and the on/off views
     * are hidden.
     */
    private Boolean orthOn;
    private Boolean useAlgo;
    /**
     * Marker items that are added to and removed from the adapter and located with its
     * getPosition, so their presence alone decides whether the switch rows exist.
     */
    private TimeInForceSpec orthItem = new TimeInForceSpec(TimeInForce.ORTH.getWireName());
    private TimeInForceSpec algoItem = new TimeInForceSpec(TimeInForce.USE_ALGO.getWireName());
    /**
     * Optional on/off views from the row layout; they may be null, and every use checks both
     * before touching them.
     */
    private View orthOnView;
    private View orthOffView;
    /**
     * onInit sets these to null, so updateAlgoViews leaves them alone.
     */
    private View algoOnView;
    private View algoOffView;

    public TifSpinner(DialogHost uicomp, ArrayList<TimeInForceSpec> selections, View rowView, FieldRow.Listener callback, String label) {
        this(uicomp, selections, rowView, AppResources.ViewIds.SpinnerTIF, AppResources.ViewIds.TextViewTIFValue, AppResources.ViewIds.SpinnerTifLabel, callback, label);
    }

    public TifSpinner(DialogHost dialog, ArrayList<TimeInForceSpec> selections, View rowView, int spinnerId, int textId,
                      int labelId, FieldRow.Listener callback, String label) {
        super(dialog, selections, rowView, spinnerId, textId, labelId, callback);
        tifLabel = label;
    }

    @Override
    public void onInit() {
        this.orthOnView = this.getRowView().findViewById(AppResources.ViewIds.OrthOn);
        this.orthOffView = this.getRowView().findViewById(AppResources.ViewIds.OrthOff);
        this.algoOnView = null;
        this.algoOffView = null;
    }

    @Override
    protected int getRowIdRes() {
        return AppResources.ViewIds.hidden_focus_requester;
    }

    public boolean isOutsideRth() {
        // A null state reads as off.
        return LogUtils.orDefault(this.orthOn, false);
    }

    public boolean isAlgoOn() {
        return LogUtils.orDefault(this.useAlgo, false);
    }

    /**
     * Each state change redraws the row text, so the on/off views follow immediately.
     */
    protected void setOutsideRth(Boolean orthonOn) {
        this.orthOn = orthonOn;
        this.getWheel().updateText();
    }

    protected void setAlgoOn(Boolean useAlgoSet) {
        this.useAlgo = useAlgoSet;
        this.getWheel().updateText();
    }

    /**
     * Matches by display name using equalsIgnoreEmpty; null when no item matches.
     */
    @Override
    protected Object parseValue(String value) {
        return findItemByValue(value);
    }

    @Override
    protected String formatValue(Object obj) {
        TimeInForceSpec spec = (TimeInForceSpec) obj;
        return toValueString(spec);
    }

    @Override
    protected Object parseItem(String value) {
        // Any text becomes the default spec, because makeEmptyItem ignores its argument.
        return makeEmptyItem(value);
    }

    /**
     * When true, bindModel wraps an unmatched source value as a new spec and then clears the item
     * list.
     */
    public boolean hasSelectedValueInList() {
        return false;
    }

    public void onTifSelected(TimeInForceSpec item, boolean isFromList) { }

    /**
     * The default returns null, which leaves outside RTH unset.
     */
    protected Object extractSecondaryValue(OrderDisplay wrapper) {
        return null;
    }

    /**
     * True greys the outside-RTH switch out.
     */
    protected boolean isOptionLocked() {
        return false;
    }

    /**
     * True keeps the chosen time in force: picks from the list are ignored.
     */
    protected boolean isSelectionLocked() {
        return false;
    }

    /**
     * False for rows that never offer the outside-RTH switch, whatever the order allows.
     */
    public boolean supportsOutsideRth() {
        return true;
    }

    public boolean isOutsideRthAvailable() {
        return false;
    }

    /**
     * Only a Boolean or a string parsed as boolean sets the algo state; anything else read here
     * clears it to null.
     */
    protected Object readUseAlgoSource(OrderDisplay wrapper) {
        return wrapper.getMarginInfo();
    }

    protected boolean isUseAlgoLocked() {
        return false;
    }

    public boolean isAlgoAvailable() {
        return false;
    }

    public void onStateChanged() { }

    @Override
    public void bindModel(Object source) {
        OrderDisplay wrapper = (OrderDisplay) source;

        // Both switch states are set before the value is applied, and each setter already redraws
        // the text.
        updateOrthOnFromSource(wrapper);
        updateUseAlgoFromSource(wrapper);

        Object svalue = extractValue(wrapper);
        // A null source becomes "", which with no match falls back to the default spec and skips
        // the failure log.
        String sourceValue = svalue != null ? svalue.toString() : "";

        List<TimeInForceSpec> items = getItems();

        TimeInForceSpec item = null;
        // A single-space value counts as no value. Otherwise the first item whose wire name or
        // display name equals the source wins; e.g. source "X" selects the first item named "X"
        // either way.
        if (!LogUtils.equalsSafe(" ", sourceValue) && items != null && items.size() > 0) {
            for (TimeInForceSpec itemObj : items) {
                TimeInForce tif = itemObj.getTimeInForce();
                if (LogUtils.equalsSafe(tif.getWireName(), sourceValue) || LogUtils.equalsSafe(tif.getDisplayName(), sourceValue)) {
                    item = itemObj;
                    break;
                }
            }
        }

        boolean inList = hasSelectedValueInList();
        // An unmatched, non-empty value is kept as a new spec only for rows that keep values
        // outside the list.
        if (item == null && inList && LogUtils.isNotEmpty(sourceValue)) {
            item = new TimeInForceSpec(sourceValue, true);
        }

        // The default spec is applied when nothing matched. The failure is logged only for
        // OrderDisplayWrapper sources with a non-empty value and items to search.
        applyValue(item != null ? item : TimeInForceSpec.ofDefault());
        if (item != null) {
            onTifSelected(item, inList);
        } else if (source instanceof OrderDisplay.OrderDisplayWrapper && items != null && items.size() > 0 && LogUtils.isNotEmpty(sourceValue)) {
            String debug = String.format("Failed to update '%s' Time-In-Force item since '%s' wasn't recognized." +
            " Available range:%s", tifLabel, sourceValue, items);
            LogUtils.logFailure(debug);
        }

        if (inList) {
            setItems(null);
        }
    }

    private void updateOrthOnFromSource(OrderDisplay wrapper) {
       // Boolean.parseBoolean turns every string except "true" in any case into false; other types
       // and null clear the state.
       Object objValue = extractSecondaryValue(wrapper);
        if (objValue instanceof Boolean) {
            setOutsideRth((Boolean) objValue);
        } else if (objValue instanceof String) {
            setOutsideRth(Boolean.parseBoolean((String) objValue));
        } else {
            setOutsideRth(null);
        }
    }

    private void updateUseAlgoFromSource(OrderDisplay wrapper) {
        Object useAlgoObj = readUseAlgoSource(wrapper);
        if (useAlgoObj instanceof Boolean) {
            setAlgoOn((Boolean) useAlgoObj);
        } else if (useAlgoObj instanceof String) {
            setAlgoOn(Boolean.parseBoolean((String) useAlgoObj));
        } else {
            setAlgoOn(null);
        }
    }

    protected TimeInForceSpec findItemByValue(String value) {
        TimeInForceSpec item = null;

        // Linear search by display name; the first match wins, and no match returns null.
        for (Object itemObj : getItems()) {
            TimeInForceSpec spec = (TimeInForceSpec) itemObj;
            if (LogUtils.equalsIgnoreEmpty(spec.getTimeInForce().getDisplayName(), value)) {
                item = spec;
                break;
            }
        }

        return item;
    }

    protected String toValueString(TimeInForceSpec spec) {
        // A null spec formats as an empty string.
        return spec != null ? spec.getTimeInForce().getDisplayName() : "";
    }

    protected Object extractValue(OrderDisplay wrapper) {
        return wrapper.getTypeName();
    }

    protected TimeInForceSpec makeEmptyItem(String value) {
        return TimeInForceSpec.ofDefault();
    }

    @Override
    public void updateVisibility() {
        // Re-syncs both switch marker items with the current availability flags on each call.
        updateOrthOnViews();
        updateUseAlgoViews();
    }

    @Override
    protected DropDownHost createHost(Activity act) {
        return createHolder(act);
    }

    protected SwitchStateHolder createHolder(Activity act) {
        return new SwitchStateHolder(act);
    }

    @Override
    protected DropDownFieldBase.DropDownAdapter createAdapter(
        Activity act, List items, DropDownFieldBase wheel) {
        return new SwitchSpinnerAdapter(act, AppResources.LayoutIds.order_entry_spinner_item_new, items, wheel);
    }

    @Override
    protected DropDownFieldBase makeWheel(DropDownHost uicomp) {
        // The adapter casts getOwner() back to this SwitchItemHolder to route switch changes.
        return new SwitchItemHolder(uicomp);
    }

    private void updateOrthOnViews() {
        int pos = getAdapter().getPosition(this.orthItem);
        boolean hasItem = pos > -1;
        // Outside RTH needs both supportsOutsideRth and isOutsideRthAvailable to be true.
        boolean shouldAdd = supportsOutsideRth() && isOutsideRthAvailable();
        updateItemPresence(this.orthItem, shouldAdd, hasItem);
    }

    private void updateUseAlgoViews() {
        int pos = getAdapter().getPosition(this.algoItem);
        boolean hasItem = pos > -1;
        boolean shouldAdd = isAlgoAvailable();
        updateItemPresence(this.algoItem, shouldAdd, hasItem);
    }

    private void updateItemPresence(TimeInForceSpec tifItem, boolean shouldAdd, boolean exists) {
        // Adds only when missing and removes only when present, so repeated calls never duplicate
        // an item; the text is redrawn either way.
        if (shouldAdd && !exists) {
            getAdapter().add(tifItem);
        } else if (!shouldAdd && exists) {
            getAdapter().remove(tifItem);
        }
        getWheel().updateText();
    }

    /**
     * Exposes the outer row's switch states and lock flags to the adapter, which reaches this host
     * through the wheel's getHost().
     */
    private class SwitchStateHolder extends DropDownParamItem<TimeInForceSpec>.DropDownHost {
        public SwitchStateHolder(Activity activity) {
            super(activity);
        }

        public boolean isOrthOn() {
            return TifSpinner.this.isOutsideRth();
        }

        /**
         * Forwards isOptionLocked, the disabled flag of the outside-RTH switch.
         */
        public boolean isOrthOnDisabled() {
            return TifSpinner.this.isOptionLocked();
        }

        public boolean isUseAlgo() {
            return TifSpinner.this.isAlgoOn();
        }

        public boolean isUseAlgoDisabled() {
            return TifSpinner.this.isUseAlgoLocked();
        }
    }

    /**
     * Draws the two switch items with the checkbox spinner layout and hands every other item to
     * the base adapter.
     */
    private static class SwitchSpinnerAdapter extends DropDownFieldBase.DropDownAdapter<TimeInForceSpec> {
        public SwitchSpinnerAdapter(Context context, int rowres, List<TimeInForceSpec> items, DropDownFieldBase<TimeInForceSpec> owner) {
            super(context, rowres, items, owner);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView;
            final int itemType = this.getItemViewType(position);
            SpecialOptionType orthType = SpecialOptionType.TIF_ORTH;
            SpecialOptionType useAlgoType = SpecialOptionType.TIF_USE_ALGO;

            if (itemType == orthType.getCode()) {
                // A given convertView is reused; otherwise the switch layout is inflated. Title,
                // checked state, listener and enabled flag are set on every call.
                rowView = convertView;
                if (rowView == null) {
                    int layoutId = AppResources.LayoutIds.order_entry_tif_checkbox_spinner_item;
                    rowView = getInflater().inflate(layoutId, null);
                }

                TextView text = (TextView) rowView.findViewById(AppResources.ViewIds.checkbox_title);
                text.setText(AppResources.StringRes.OUTSIDE_RTH);
                SwitchCompat check = (SwitchCompat) rowView.findViewById(AppResources.ViewIds.SpinnerCheckBox);
                final SwitchItemHolder holder = (SwitchItemHolder) getOwner();
                SwitchStateHolder hst = (SwitchStateHolder) holder.getHost();
                check.setChecked(hst.isOrthOn());

                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton switchView, boolean switchOn) {
                        // The toggle goes to the wheel, which marks the row active and stores the
                        // new state.
                        holder.onOrthChanged(switchOn);
                    }
                });

                // A locked option still shows its state but cannot be toggled.
                check.setEnabled(!hst.isOrthOnDisabled());
            } else if (itemType == useAlgoType.getCode()) {
                rowView = convertView;
                if (rowView == null) {
                    int layoutId = AppResources.LayoutIds.order_entry_tif_checkbox_spinner_item;
                    rowView = getInflater().inflate(layoutId, null);
                }

                TextView text = (TextView) rowView.findViewById(AppResources.ViewIds.checkbox_title);
                text.setText(AppResources.StringRes.USE_PRICE_MANAGEMENT_ALGO);
                final SwitchCompat check = (SwitchCompat) rowView.findViewById(AppResources.ViewIds.SpinnerCheckBox);

                final SwitchItemHolder holder = (SwitchItemHolder) getOwner();
                SwitchStateHolder hst = (SwitchStateHolder) holder.getHost();
                check.setChecked(hst.isUseAlgo());

                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton switchView, boolean switchOn) {
                        holder.onUseAlgoChanged(switchOn);
                    }
                });

                check.setEnabled(!hst.isUseAlgoDisabled());
            } else {
                rowView = super.getView(position, convertView, parent);
            }

            return rowView;
        }

        @Override
        public float measureItemText(TextPaint mTextPaint, int itemType) {
            int code = this.getItemViewType(itemType);
            int orthCode = SpecialOptionType.TIF_ORTH.getCode();
            int useAlgoCode = SpecialOptionType.TIF_USE_ALGO.getCode();
            // Switch rows report a fixed width instead of a measured one; at density 2.0 it is
            // 118*2+0.5 = 236.5, cast to 236 pixels.
            if (code != orthCode && code != useAlgoCode) {
                return super.measureItemText(mTextPaint, itemType);
            } else {
                // fixed width of 118dp for switch rows
                return (int) (getContext().getResources().getDisplayMetrics().density * 118.0F + 0.5F);
            }
        }
    }

    private class SwitchItemHolder extends DropDownParamItem<TimeInForceSpec>.DropDownWheel {
        public SwitchItemHolder(DropDownParamItem<TimeInForceSpec>.DropDownHost uicomp) {
            super(uicomp);
        }

        /**
         * Unlike onUseAlgoChanged, this calls neither onStateChanged nor the row listener, so an
         * outside-RTH toggle updates only local state and text.
         */
        protected void onOrthChanged(boolean isOn) {
            TifSpinner.this.setActive(true);
            TifSpinner.this.setOutsideRth(isOn);
            this.updateText();
        }

        /**
         * Order: mark active, store the state, run the onStateChanged hook, report the current
         * value to the listener, then redraw the text.
         */
        protected void onUseAlgoChanged(boolean isOn) {
            TifSpinner.this.setActive(true);
            TifSpinner.this.setAlgoOn(isOn);
            TifSpinner.this.onStateChanged();
            TifSpinner.this.getCallback().onChanged(TifSpinner.this, TifSpinner.this.getCurrentValue());
            this.updateText();
        }

        @Override
        public void bindView() {
            super.bindView();
            // The on/off buttons start listening after every bind.
            this.setButtonsListening(true);
        }

        /**
         * The on/off buttons take clicks only outside value mode.
         */
        private void setButtonsListening(boolean isListen) {
            if (orthOnView != null && orthOffView != null) {
                if (isListen) {
                    this.setClickTarget(orthOnView);
                    this.setClickTarget(orthOffView);
                } else {
                    orthOnView.setOnClickListener(null);
                    orthOffView.setOnClickListener(null);
                }
            }
        }

        @Override
        protected void setValueMode(boolean valueMode) {
            super.setValueMode(valueMode);
            // Entering value mode detaches the on/off buttons' click listeners; leaving it
            // reattaches them through setClickTarget.
            this.setButtonsListening(!valueMode);
        }

        @Override
        public void updateText() {
            // Without a text view, nothing is redrawn, including the on/off views.
            TextView changed = this.getHost().getTextView();
            if (changed != null) {
                changed.setText(this.getHost().formatItem(this.getSelectedItem()));
                this.updateOrthViews();
                this.updateAlgoViews();
            }
        }

        @Override
        protected void onItemSelected(int which) {
            // A locked selection ignores the pick and redraws the text from the item still
            // selected.
            if (TifSpinner.this.isSelectionLocked()) {
                updateText();
                return;
            }
            super.onItemSelected(which);
            // After an accepted pick, the switch marker items are re-synced with availability.
            TifSpinner.this.updateOrthOnViews();
            TifSpinner.this.updateUseAlgoViews();
        }

        private void updateOrthViews() {
            if (orthOnView != null && orthOffView != null) {
                // The on/off pair shows only with a valid current value, availability and a known
                // state; setViewActive then marks exactly one as active, and otherwise both are
                // hidden.
                if (TifSpinner.this.isCurrentValueValid() && TifSpinner.this.isOutsideRthAvailable() && TifSpinner.this.orthOn != null) {
                    ViewUtils.setViewActive(orthOnView, TifSpinner.this.isOutsideRth());
                    ViewUtils.setViewActive(orthOffView, !TifSpinner.this.isOutsideRth());
                } else {
                    orthOnView.setVisibility(View.GONE);
                    orthOffView.setVisibility(View.GONE);
                }
            }
        }

        private void updateAlgoViews() {
            if (algoOnView != null && algoOffView != null) {
                if (TifSpinner.this.isCurrentValueValid() && TifSpinner.this.isAlgoAvailable() && TifSpinner.this.useAlgo != null) {
                    ViewUtils.setViewActive(algoOnView, TifSpinner.this.isAlgoOn());
                    ViewUtils.setViewActive(algoOffView, !TifSpinner.this.isAlgoOn());
                } else {
                    algoOnView.setVisibility(View.GONE);
                    algoOffView.setVisibility(View.GONE);
                }
            }
        }
    }
}
