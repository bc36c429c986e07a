/*
 * Drop-down over a list of UserCredentials, used as a close-all row. Each item is matched two
 * ways. By label: formatValue displays it and parseValue maps it back through findByName. By key:
 * getStringValue writes it out and parseValue3 maps it back through warnUnsupported. Both lookups
 * scan the item list in order, take the first match, and return null for empty text or no match.
 */
package atws.shared.activity.closeallpositions;

import android.view.View;

import app.LogUtils;
import app.UserCredentials;

import atws.shared.AppResources.ViewIds;
import atws.shared.activity.orderentry.DialogHost;
import atws.shared.activity.orderentry.DropDownParamItem;
import atws.shared.activity.orderentry.FieldRow;

import java.util.Iterator;
import java.util.List;

public class SpinnerDropDown extends DropDownParamItem implements CloseAllRow {

    @Override
    protected Object parseValue(String value) {
        return findByName(value);
    }

    @Override
    protected String formatValue(Object item) {
        return getDisplayText((UserCredentials) item);
    }

    @Override
    public Object parseValue3(String value) {
        return warnUnsupported(value);
    }

    @Override
    protected Object parseItem(String value) {
        return createItem(value);
    }

    public SpinnerDropDown(DialogHost dialogHost, List<UserCredentials> items, View rowView, FieldRow.Listener listener) {
        // The spinner, value and label view ids are fixed, so callers supply only the items, the
        // row view and the listener.
        super(dialogHost, items, rowView, ViewIds.cap_spinner, ViewIds.cap_value, ViewIds.cap_spinner_label, listener);
    }

    @Override
    protected int getRowIdRes() {
        return ViewIds.hidden_focus_requester;
    }

    @Override
    protected int getSideGap() {
        return 0;
    }

    protected String getDisplayText(UserCredentials item) {
        return item.getLabel();
    }

    @Override
    public String getStringValue() {
        // Casts the current value to UserCredentials and returns its key, the form that
        // warnUnsupported reads back.
        return ((UserCredentials) getCurrentValue()).getKey();
    }

    public UserCredentials warnUnsupported(String value) {
        // Key lookup that pairs with getStringValue. Null or empty text skips the scan and returns
        // null.
        if (LogUtils.isNotEmpty((CharSequence) value)) {
            Iterator<UserCredentials> iter = getItems().iterator();
            while (iter.hasNext()) {
                UserCredentials u = iter.next();
                if (LogUtils.isEqual(value, u.getKey())) {
                    return u;
                }
            }
        }
        return null;
    }

    /**
     * Looks up by display label, the counterpart of formatValue; empty input returns null.
     */
    protected UserCredentials findByName(String value) {
        if (!LogUtils.isNotEmpty((CharSequence) value)) {
            return null;
        }
        // Iterate through all options, find one by name
        Iterator<UserCredentials> iter = getItems().iterator();
        while (iter.hasNext()) {
            UserCredentials u = iter.next();
            if (LogUtils.isEqual(value, u.getLabel())) {
                return u;
            }
        }
        return null;
    }

    @Override
    public void bindModel(Object model) {
    }

    protected UserCredentials createItem(String props) {
        // The typed text is used for both constructor arguments.
        return new UserCredentials(props, props);
    }
}
