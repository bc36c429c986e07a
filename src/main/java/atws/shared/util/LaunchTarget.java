/*
 * Lists the app screens that can be opened as a launch target. Each constant is keyed by a short
 * label and builds the Intent for its activity, looked up from ComponentLocator's navigator at
 * call time. fromLabel maps a label back to its constant, and toJsonArray lists every label in
 * declaration order, so any label from toJsonArray is one that fromLabel accepts.
 */
package atws.shared.util;

import android.content.Context;
import android.content.Intent;

import app.LogUtils;
import app.core.protocol.MessageTypes;
import atws.shared.app2.ComponentLocator;
import atws.shared.ordertype.OrderTab;
import org.json.JSONArray;
import pricing.TradingControl;

public enum LaunchTarget {
    /**
     * The label is the StatusCode enum name, unlike the fixed three-letter codes of the other
     * constants.
     */
    MTA(MessageTypes.StatusCode.MTA.name()) {
        @Override
        public Intent createIntent(Context context) {
            return new Intent(context, ComponentLocator.getNavigator().getMtaActivity());
        }
    },
    PORTFOLIO("prt") {
        @Override
        public Intent createIntent(Context context) {
            return new Intent(context, ComponentLocator.getNavigator().getPortfolioActivity());
        }
    },
    ACCOUNT("acn") {
        @Override
        public Intent createIntent(Context context) {
            return new Intent(context, ComponentLocator.getNavigator().getAccountActivity());
        }
    },
    ORDERS("ods") {
        @Override
        public Intent createIntent(Context context) {
            Intent intent = new Intent(context, ComponentLocator.getNavigator().getOrdersActivity());
            // The tab and reset-filter extras are added only when order tabs are enabled;
            // otherwise the intent carries no extras.
            if (TradingControl.getInstance().getReadOnlyState().isOrderTabsEnabled()) {
                intent.putExtra("atws.activity.orderstrades.destination.tab", OrderTab.ORDERS.getCode());
                intent.putExtra("atws.activity.search.resetFilter", true);
            }
            return intent;
        }
    },
    TRADES("tds") {
        @Override
        public Intent createIntent(Context context) {
            Intent intent = new Intent(context, ComponentLocator.getNavigator().getTradesActivity());
            // Same rule as ORDERS, but it selects the trades tab.
            if (TradingControl.getInstance().getReadOnlyState().isOrderTabsEnabled()) {
                intent.putExtra("atws.activity.orderstrades.destination.tab", OrderTab.TRADES.getCode());
                intent.putExtra("atws.activity.search.resetFilter", true);
            }
            return intent;
        }
    },
    CALENDAR("cld") {
        @Override
        public Intent createIntent(Context context) {
            return new Intent(context, ComponentLocator.getNavigator().getCalendarActivity());
        }
    },
    SCANNERS("scn") {
        @Override
        public Intent createIntent(Context context) {
            return new Intent(context, ComponentLocator.getNavigator().getScannersActivity());
        }
    }
    ;

    /**
     * Each constant builds an Intent for its own activity class, taken from the navigator.
     */
    public abstract Intent createIntent(Context context);

    private String label;

    public String getLabel() {
        return label;
    }

    LaunchTarget(String label) {
        this.label = label;
    }

    /**
     * Scans values() and compares labels with LogUtils.equalsIgnoreEmpty; returns null when no
     * label matches, so callers must handle null.
     */
    public static LaunchTarget fromLabel(String label) {
        for (LaunchTarget target : values()) {
            if (LogUtils.equalsIgnoreEmpty(target.getLabel(), label)) {
                return target;
            }
        }
        return null;
    }

    /**
     * Builds a new array on each call.
     */
    public static JSONArray toJsonArray() {
        JSONArray res = new JSONArray();
        for (LaunchTarget target : values()) {
            res.put(target.getLabel());
        }
        return res;
    }
}
