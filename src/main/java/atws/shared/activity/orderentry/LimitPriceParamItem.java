/*
 * The limit price edit row. It is shown for limit order types, and may be empty only for
 * side-change types, exactly when a price is not required. It binds from a value that subclasses
 * can choose through extractValue. It becomes picker-only when mid-price orders are allowed, the
 * order is a market type, and it can be submitted. The protected constructor lets subclasses
 * supply their own views and label.
 */
package atws.shared.activity.orderentry;

import android.view.View;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import messages.core.FixTags;
import app.order.FieldTag;
import app.order.OrderDisplay;
import app.order.OrderType;
import app.order.OrderTypeSpec;

import java.util.ArrayList;

public class LimitPriceParamItem extends AbstractValueEditor {

    private static final String limitPriceLabel = ResourceLookup.getString(AppResources.StringIds.LIMIT_PRICE);

    @Override
    protected boolean isStopPriceField() {
        return true;
    }

    @Override
    protected int getRowIdRes() {
        return AppResources.ViewIds.hidden_focus_requester_lmt_price;
    }

    public LimitPriceParamItem(DialogActivityContract u_, Listener c_, OrderPage aa_) {
        // Forwards to the protected constructor with no list items.
        this(aa_, u_, null, u_.findViewById(AppResources.ViewIds.LinearLayoutLimitHolder), AppResources.ViewIds.EditLimit,
                AppResources.ViewIds.TextViewLimitValue, c_, AppResources.ViewIds.LmtPriceDropDown,
                AppResources.ViewIds.LmtPriceEditor, AppResources.ViewIds.LmtPriceMinus, AppResources.ViewIds.LmtPricePlus);
    }

    protected LimitPriceParamItem(OrderPage aa_, DialogActivityContract u_, ArrayList<Double> items_, View a_, int anchorId_, int valueId_, Listener c_,
                                  int dropDownId_, int editorId_, int decrButtonId_, int incrButtonId_) {
        super(aa_, u_, items_, a_, anchorId_, valueId_, c_, dropDownId_, editorId_, decrButtonId_, incrButtonId_);
        // Hint text uses the primary text colour, resolved from the activity's theme.
        getEditText().setHintTextColor(ViewUtils.resolveColor(u_.getActivity(), AppResources.ColorIds.primary_text));
        setHintText();
    }

    @Override
    public FieldTag getEmptyValue() {
        return OrderPage.limitPriceParam;
    }

    @Override
    public void bindModel(Object data_) {
        OrderDisplay displayAttr = (OrderDisplay) data_;
        Object val = extractValue(displayAttr);
        // The raw value is stored before any parsing.
        setRawValue(val);
        if (val instanceof String) {
            try {
                // A numeric string such as 12.5 is parsed as a price. If it is not a number, the
                // text is shown as it stands.
                parsePriceText((String) val);
            } catch (NumberFormatException nf_) {
                setDisplayText((String) val);
            }
        }
    }

    protected Object extractValue(OrderDisplay displayAttr) {
        // Subclasses override this to bind a different field of the display model.
        return displayAttr.getAvgPrice();
    }

    protected void setHintText() {
        getLabelView().setText(limitPriceLabel);
    }

    @Override
    public void updateVisibility() {
        setVisible(getOwner2().isLimitType());
    }

    @Override
    protected boolean isEmptyAllowed() {
        return getOwner2().isSideChangeType();
    }

    @Override
    public boolean isPickerOnly() {
        return getOwner2().getAllowedOrderTypes().contains(new OrderTypeSpec(OrderType.MIDPRICE.getName()))
                && getOwner2().isMarketType()
                && getOwner2().canSubmit();
    }

    @Override
    protected boolean isPriceRequired() {
        // The exact opposite of isEmptyAllowed: a side-change type allows empty and needs no
        // price.
        return !getOwner2().isSideChangeType();
    }

    @Override
    public int getMaxValues() {
        // The maximum is taken from the FIX limit price tag's value.
        return FixTags.limitPriceDecimal.getValue();
    }
}
