/*
 * Order-entry row holding a Boolean in a SwitchCompat, whose surrounding toggle row also flips the
 * switch when clicked. Each checked change from the switch, including one caused by binding a
 * model, applies the new value and, while dispatchChanges is set, reports it to the row listener.
 * Values convert to and from the page's TRUE_TEXT and FALSE_TEXT strings.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import app.LogUtils;

import atws.shared.AppResources.ViewIds;

import java.util.ArrayList;
import java.util.List;

public abstract class SwitchParamItem extends FieldRow {
    private final SwitchCompat switchView;
    private final View toggleRow;
    /**
     * Controls only listener notification from the switch; the value is applied whether or not it
     * is set.
     */
    private boolean dispatchChanges = true;

    protected void onValueBound(Object value) {
        setChecked((Boolean)value);
    }

    protected void setupAdapter(final Activity activity, List list) {
    }

    protected Object parseValue(String itemText) {
        return parseChecked(itemText);
    }

    protected String formatValue(Object value) {
        return toText((Boolean)value);
    }

    /**
     * Reads the switch state directly rather than a stored value.
     */
    public Object getCurrentValue() {
        return isChecked();
    }

    protected void setItems(List items) {
    }

    public SwitchParamItem(ActivityViewProvider activity, int rowId, int toggleViewId, int checkBoxId, int valueId, final FieldRow.Listener callback) {
        super(activity.getActivity(), new ArrayList(), activity.findViewById(rowId), checkBoxId, valueId, callback);
        switchView = (SwitchCompat)getRowView().findViewById(checkBoxId);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                applyValue(isChecked);
                if (dispatchChanges) {
                    getCallback().onChanged(SwitchParamItem.this, isChecked);
                }
            }
        });
        toggleRow = getRowView().findViewById(toggleViewId);
        // A row click only flips the switch, so it reaches the callback through the checked-change
        // listener above.
        toggleRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchView.setChecked(!switchView.isChecked());
            }
        });
    }

    protected void setChecked(Boolean val) {
        switchView.setChecked(val);
    }

    /**
     * Only Boolean.TRUE gives TRUE_TEXT; false and null both give FALSE_TEXT.
     */
    protected String toText(Boolean val) {
        return LogUtils.isEqual(Boolean.TRUE, val) ? OrderPage.TRUE_TEXT : OrderPage.FALSE_TEXT;
    }

    /**
     * The page's own texts are matched first. Anything else goes to Boolean.parseBoolean, so
     * "true" in any letter case gives TRUE, and null or other text gives FALSE.
     */
    protected Boolean parseChecked(String itemText) {
        return LogUtils.isEqual(itemText, OrderPage.TRUE_TEXT) ? Boolean.TRUE : LogUtils.isEqual(itemText, OrderPage.FALSE_TEXT) ? Boolean.FALSE : Boolean.parseBoolean(itemText);
    }

    public Boolean isChecked() {
        return switchView.isChecked();
    }

    protected int getRowIdRes() {
        return ViewIds.hidden_focus_requester_rth;
    }

    /**
     * Replaces the base visibility handling: the switch and the row are enabled only when the
     * value is not shown read-only and the row is enabled.
     */
    protected void applyVisibility() {
        final boolean enabled = !isValueShown() && isEnabled();
        switchView.setEnabled(enabled);
        toggleRow.setEnabled(enabled);
    }

}
