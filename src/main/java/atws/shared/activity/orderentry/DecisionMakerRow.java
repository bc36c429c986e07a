/*
 * Drop-down order-entry row for choosing a decision maker from DecisionMakerRegistry. bindModel
 * sets the value: a String parent id is looked up in the registry; otherwise, when the registry
 * has makers, its selection is applied. Values show as the maker's name. The row is visible only
 * when makers exist and the subclass allows one for the order. Its adapter draws the special
 * decision-maker entry with a separator layout and fixed text.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import app.order.DecisionMakerRegistry;
import app.order.DecisionMakerRegistry.DecisionMaker;
import app.order.OrderDisplay;

public abstract class DecisionMakerRow extends DropDownParamItem<DecisionMaker> {

    public static final DecisionMaker defaultDecisionMaker = new DecisionMaker("", ResourceLookup
            .getString(AppResources.StringRes.CHANGE_DEFAULT));

    public DecisionMakerRow(DialogHost owner, final View rowView, FieldRow.Listener listener) {
        // Starts with an empty item list and points the base row at the decision-maker spinner,
        // value text and label views.
        super(owner, new ArrayList<DecisionMaker>(), rowView, AppResources.ViewIds.SpinnerDecisionMakers,
                        AppResources.ViewIds.TextViewDecisionMakersValue,
                        AppResources.ViewIds.SpinnerDecisionMakersLabel,
                        listener);
    }

    /**
     * @return true when the order may take a decision maker
     */
    protected abstract boolean isEnabledForOrder();

    /**
     * Ignores the name and returns the registry's unknownMaker for any text.
     */
    protected DecisionMaker warnUnsupported(String name) {
        return DecisionMakerRegistry.unknownMaker;
    }

    protected String makeWheel(DecisionMaker value) {
        // A null value gives null text; FieldRow.updateDisplay shows empty text instead.
        return value != null ? value.getName() : null;
    }

    @Override
    protected String formatValue(DecisionMaker value) {
        return makeWheel(value);
    }

    @Override
    protected DecisionMaker parseItem(String text) {
        return warnUnsupported(text);
    }

    @Override
    protected DecisionMaker parseValue(String text) {
        return lookupDecisionMaker(text);
    }

    protected DecisionMaker lookupDecisionMaker(String text) {
        return DecisionMakerRegistry.instance.findMaker(text);
    }

    @Override
    public void bindModel(Object model) {
        OrderDisplay display = (OrderDisplay) model;
        // The parent id is untyped; only a String is looked up, and null or any other type falls
        // back to the registry's selection.
        Object parentId = display.getParentId();
        if (parentId instanceof String) {
            applyValue(lookupDecisionMaker((String) parentId));
        } else {
            List<DecisionMaker> options = DecisionMakerRegistry.instance.getMakers();
            DecisionMaker selected = DecisionMakerRegistry.instance.getSelected();
            // With no makers registered, the current value is left unchanged.
            if (!options.isEmpty()) {
                // Any selection that DecisionMaker.isUnknown flags is replaced by the one
                // unknownMaker instance.
                applyValue(DecisionMaker.isUnknown(selected) ?
                        DecisionMakerRegistry.unknownMaker :
                        selected);
            }
        }
    }

    @Override
    public void updateVisibility() {
        // The base rule runs first; the call below then overrides the row's visibility.
        super.updateVisibility();
        // Shown only when makers exist and the order may take one.
        setVisible(!DecisionMakerRegistry.instance.getMakers().isEmpty() && isEnabledForOrder());
    }

    @Override
    protected DropDownFieldBase.DropDownAdapter createAdapter(Activity activity, List<DecisionMaker> items, DropDownFieldBase<DecisionMaker> field) {
        return new DecisionMakerAdapter(activity,
                AppResources.LayoutIds.order_entry_spinner_item_new,
                items,
                field);
    }

    private static class DecisionMakerAdapter extends DropDownFieldBase.DropDownAdapter<DecisionMaker> {

        public DecisionMakerAdapter(Context context, int textViewResourceId, List<DecisionMaker> objects, DropDownFieldBase<DecisionMaker> dropDown) {
            super(context, textViewResourceId, objects, dropDown);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            // The special decision-maker entry uses the separator layout; other entries use the
            // base view.
            if (getItemViewType(position) == SpecialOptionType.DECISION_MAKER.getCode()) {
                // A recycled view is reused only within its view type, so it already has the
                // separator layout.
                result = convertView  == null ?
                        getInflater().inflate(AppResources.LayoutIds.order_entry_spinner_item_with_separator, null) :
                        convertView;
                TextView textHolder = (TextView) result.findViewById(AppResources.ViewIds.text1);
                textHolder.setText(getItemText(position));
                // Tapping the entry's text reports lost focus to the owning drop-down.
                textHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getOwner().notifyFocusLost();                        
                    }
                });
            } else {
                result = super.getView(position, convertView, parent);    
            }
            return result;
        }

        @Override
        public String getItemText(int position) {
            // Gives the special entry the same fixed text that getView shows.
            return getItemViewType(position) == SpecialOptionType.DECISION_MAKER.getCode() ?
                    SpecialOptionType.DECISION_MAKER.getText() :
                    super.getItemText(position);
        }
    }
}
