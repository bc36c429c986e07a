/*
 * Specializes the drop-down field for order types, whose items are OrderTypeSpec values shown by
 * their order type token. Text maps back to an item by a case-insensitive match on name or token,
 * and selection changes go to the onOrderTypeSelected hook; selecting the same item again re-runs
 * that hook. The adapter draws three special row kinds: an Ask-IBot button, an edit-preset row and
 * a mid-price row. An edit-preset placeholder is added to or removed from the list according to
 * the order rules, and for MIDPRICE the learn-more button and the logo are shown.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.LogUtils;
import atws.shared.AppResources.DimenRes;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import app.order.OrderDisplay;
import app.order.OrderRules;
import app.order.OrderType;
import app.order.OrderTypeSpec;
import pricing.TradingControl;

/**
 * Order Entry spinner for Order Type.
 */
public class OrderTypeSpinner extends DropDownParamItem {
    /**
     * Shared placeholder item; its adapter position tells updatePlaceholder whether the
     * edit-preset row is already in the list. The two labels are read once, when the class loads.
     */
    public static final OrderTypeSpec placeholderItem = new OrderTypeSpec(OrderType.EDIT_PRESET.getName());
    public static final String EDIT_PRESET_LABEL = ResourceLookup.getString(StringRes.EDIT_PRESET);
    public static final String EDIT_PRESET_FORMAT = ResourceLookup.getString(StringRes.EDIT_PRESET_X);

    private View learnMoreButton;

    @Override
    protected void onSelectionChanged(Object oldItem, Object newItem) {
        super.onSelectionChanged(oldItem, newItem);
        onOrderTypeSelected((OrderTypeSpec) newItem);
    }

    @Override
    protected Object parseValue(String text) {
        return findItemByText(text);
    }

    @Override
    protected String formatValue(Object value) {
        // A null value formats as an empty string.
        return getItemText((OrderTypeSpec)value);
    }

    @Override
    public Object getCurrentValue() {
        // Null only when nothing is selected and the default value is also null.
        return getSelectedPreset();
    }

    @Override
    protected Object parseItem(String text) {
        return createItem(text);
    }

    @Override
    protected boolean containsItem(Object item) {
        return containsItem((OrderTypeSpec)item);
    }

    private ImageView logoView;

    public OrderTypeSpinner(DialogHost dialog, ArrayList<OrderTypeSpec> items, View rootView, int rowIdRes, int widgetsIdRes, int labelIdRes, FieldRow.Listener listener) {
        super(dialog, items, rootView, rowIdRes, widgetsIdRes, labelIdRes, listener);
    }

    public OrderTypeSpinner(DialogHost dialog, ArrayList<OrderTypeSpec> items, View rootView, FieldRow.Listener listener) {
        super(dialog, items, rootView,
                ViewIds.SpinnerOType, ViewIds.TextViewOTypeValue, ViewIds.SpinnerOrdTypeLabel, listener);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Both click handlers are attached only when the row has a learn-more button, and each
        // re-selects the current preset so that listeners hear it again.
        learnMoreButton = getRowView().findViewById(ViewIds.learn_more_btn);
        if (learnMoreButton != null) {
            learnMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectOrderType(getSelectedPreset());
                }
            });
            getEditView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectOrderType(getSelectedPreset());
                }
            });
        }
        logoView = (ImageView) getRowView().findViewById(ViewIds.company_logo);
    }

    /**
     * Called after the selected order type changed.
     *
     * @param item              - the newly selected item
     */
    public void onOrderTypeSelected(OrderTypeSpec item) {
        // override
    }

    /**
     * Ask-IBot opens the bot for the order type when the user has the bot.
     */
    @Override
    protected void openIBot() {
        // Users without the bot feature get a log message instead of the bot.
        if (TradingControl.getInstance().getFeatures().isIbBot()) {
            openBotForOrderType();
        } else {
            onBotUnavailable();
        }
    }

    protected void openBotForOrderType() {
        super.openIBot();
    }

    protected void onBotUnavailable() {
        LogUtils.logMessage("OrderTypeSpinner: IBot is not available for this user");
    }

    /**
     * Commits the item again: the listeners hear it as a selection of the same value.
     */
    protected void selectOrderType(OrderTypeSpec item) {
        // Passing the same item as old and new makes listeners react as if it had just been
        // picked, without changing the value.
        onSelectionChanged(item, item);
    }

    /**
     * Returns the first item whose order type name or token equals the text, ignoring case, so
     * text differing from a token only in case still matches. With no match it returns a new EMPTY
     * spec rather than null.
     */
    protected OrderTypeSpec findItemByText(String token) {
        for (OrderTypeSpec spec : (List<OrderTypeSpec>) getItems()) {
            OrderType type = spec.getOrderType();
            if (LogUtils.equalsIgnoreCase(type.getName(), token) ||
                    LogUtils.equalsIgnoreCase(type.getToken(), token)) {
                return spec;
            }
        }
        return new OrderTypeSpec(OrderType.EMPTY.getName());
    }

    /**
     * @return the selected order type; same as getSelectedPreset
     */
    public OrderTypeSpec getSelectedSpec() {
        return getSelectedPreset();
    }

    /**
     * Falls back to the field's default value when nothing is selected.
     */
    public OrderTypeSpec getSelectedPreset() {
        OrderTypeSpec sel = (OrderTypeSpec) super.getCurrentValue();
        return sel == null ? (OrderTypeSpec) getDefaultValue() : sel;
    }

    /**
     * Compares by order type only, so a different spec object with a listed type counts as
     * present.
     */
    protected boolean containsItem(OrderTypeSpec item) {
        for (OrderTypeSpec spec : (List<OrderTypeSpec>) getItems()) {
            if (spec.getOrderType() == item.getOrderType()) {
                return true;
            }
        }
        return false;
    }

    protected String getItemText(OrderTypeSpec item) {
        return item != null ? item.getOrderType().getToken() : "";
    }

    @Override
    public void bindModel(Object entity) {
        // Maps the extracted value to a selection. A spec is applied unless it stands for any
        // order type, an order type is wrapped in a new spec unless it is the none type, and
        // anything else is looked up by its text.
        OrderTypeSpec spec = null;
        OrderDisplay wrapper = (OrderDisplay) entity;
        Object layout = extractValue(wrapper);
        if (layout instanceof OrderTypeSpec) {
            applyValue(OrderTypeSpec.isAnyOrderType((OrderTypeSpec) layout) ? null : (OrderTypeSpec) layout);
        } else if (layout instanceof OrderType) {
            applyValue(!OrderType.isNoneType((OrderType) layout) ? new OrderTypeSpec(((OrderType) layout).getName()) : spec);
        } else {
            OrderTypeSpec found;
            if (layout != null && !LogUtils.isBlank(layout.toString())) {
                // findItemByText never returns null, so unmatched text yields an EMPTY spec, which
                // is applied unless isAnyOrderType rejects it.
                found = findItemByText(layout.toString());
            } else {
                found = null;
            }
            if (!OrderTypeSpec.isAnyOrderType(found)) {
                spec = found;
            }
            applyValue(spec);
            // When no spec results, the raw text, or an empty string for null, is written straight
            // to the value view.
            if (spec == null) {
                getValueView2().setText(layout == null ? "" : layout.toString());
            }
        }
    }

    @Override
    public void setItems(List list) {
        // The passed list is changed in place. A selected type that is unsupported and missing
        // from the list is appended, so the current selection stays selectable after the items are
        // replaced.
        OrderTypeSpec selected = getSelectedPreset();
        // keep the selected type in the list if it is not a supported one and missing from the list
        if (selected != null && !selected.getOrderType().isSupported() && list != null && !list.contains(selected)) {
            list.add(selected);
        }
        super.setItems(list);
    }

    @Override
    protected int getRowIdRes() {
        // Reports the hidden focus requester id, not the spinner row id given to the constructor.
        return ViewIds.hidden_focus_requester;
    }

    protected Object extractValue(OrderDisplay wrapper) {
        // Returns null here, which sends bindModel down its text branch with an empty value.
        return null;
    }

    protected OrderTypeSpec createItem(String text) {
        return new OrderTypeSpec(text);
    }

    @Override
    protected DropDownFieldBase.DropDownAdapter createAdapter(Activity activity, List items, DropDownFieldBase component) {
        return new OrderTypeAdapter(activity, LayoutIds.order_entry_spinner_item_new, items, component);
    }

    /**
     * Adds or removes the placeholder item depending on the order rules.
     *
     * @param isLoading - indicates if data is loading.
     */
    protected void updatePlaceholder(boolean isLoading) {
        // The separator is needed only when not loading, rules exist, they report invalid fields
        // and isPnsOnly is true. The position check keeps it from being added twice or removed
        // when absent.
        boolean hasSeparator = getAdapter().getPosition(placeholderItem) > -1;
        OrderRules rules = getRowModel() != null ? getRowModel().getPriceRules() : null;
        boolean needSeparator = !isLoading && rules != null && !rules.getInvalidFields().isEmpty() && rules.isPnsOnly();
        if (needSeparator && !hasSeparator) {
            getAdapter().add(placeholderItem);
        } else if (!needSeparator && hasSeparator) {
            getAdapter().remove(placeholderItem);
        }
        getAdapter().notifyDataSetChanged();
    }

    protected void onStateChanged() {
        // The learn-more button is shown only for MIDPRICE; the spinner keeps its enabled state.
        boolean show = getSelectedPreset() != null && LogUtils.sameValue(getSelectedPreset().getOrderType(), OrderType.MIDPRICE);
        ViewUtils.setVisible(learnMoreButton, show);
    }

    protected void updateExtras() {
        // Same MIDPRICE test as onStateChanged, applied to the logo instead of the learn-more
        // button.
        boolean show = getSelectedPreset() != null && LogUtils.sameValue(getSelectedPreset().getOrderType(), OrderType.MIDPRICE);
        ViewUtils.setVisible(logoView, show);
    }

    @Override
    protected String getPresetName() {
        // An empty name when there is no row model or no price rules.
        OrderRules rules = getRowModel() != null ? getRowModel().getPriceRules() : null;
        return rules != null ? rules.getPresetName() : "";
    }

    private static class OrderTypeAdapter extends DropDownFieldBase.DropDownAdapter<OrderTypeSpec> {
        public OrderTypeAdapter(Context context_, int id_, List<OrderTypeSpec> items_, DropDownFieldBase<OrderTypeSpec> container) {
            super(context_, id_, items_, container);
        }

        @Override
        public View getView(final int index, View row, ViewGroup parent) {
            // Special kinds get their own layouts, and only a row that is not recycled is
            // inflated. Click listeners are set on every bind, so a recycled row acts for its
            // current position.
            int kind = getItemViewType(index);
            if (kind == SpecialOptionType.IBOT_KEY.getCode()) {
                if (row == null) {
                    row = getInflater().inflate(LayoutIds.order_entry_ask_ibot_spinner_item, null);
                }
                View btn = row.findViewById(ViewIds.ask_ibot_btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getOwner().onAskIbot();
                    }
                });
            } else if (kind == SpecialOptionType.EDIT_PRESET.getCode()) {
                if (row == null) {
                    row = getInflater().inflate(LayoutIds.order_entry_spinner_item_with_separator, null);
                }
                TextView text = (TextView) row.findViewById(ViewIds.text1);
                text.setText(getItemText(index));
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getOwner().onEditPreset();
                    }
                });
            } else if (kind == SpecialOptionType.MIDPRICE.getCode()) {
                if (row == null) {
                    row = getInflater().inflate(LayoutIds.mid_price, null);
                    // The padding is applied only when the row is inflated; a recycled row keeps
                    // the padding it got then.
                    row.setPadding(
                            ResourceLookup.getDimensionPixels(DimenRes.general_big_gap),
                            ResourceLookup.getDimensionPixels(DimenRes.component_gap),
                            0,
                            ResourceLookup.getDimensionPixels(DimenRes.component_gap));
                }
                applyHighlight(index, row, true);
            } else {
                row = super.getView(index, row, parent);
            }
            return row;
        }

        @Override
        public String getItemText(int index) {
            String text;
            int kind = getItemViewType(index);
            if (kind == SpecialOptionType.EDIT_PRESET.getCode()) {
                // The edit-preset label includes the field's current value text when that is not
                // blank, and otherwise uses the plain label.
                String preset = getOwner().getValueText();
                text = LogUtils.isNotBlank(preset) ? String.format(EDIT_PRESET_FORMAT, preset) : EDIT_PRESET_LABEL;
            } else if (kind == SpecialOptionType.IBOT_KEY.getCode()) {
                // Only the first line of the multi-line string is used.
                text = ResourceLookup.getString(StringRes.MORE_OPTIONS_ON_IBOT).split("\n")[0];
            } else {
                text = super.getItemText(index);
            }
            return text;
        }
    }
}
