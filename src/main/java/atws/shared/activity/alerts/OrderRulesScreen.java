/*
 * Screen contract for showing and refreshing alert rules, with access to the launch intent, rules
 * controller, dialogs and finishing.
 */
package atws.shared.activity.alerts;

import alerts.AlertInfo;

import android.content.Intent;

import atws.shared.activity.orderentry.ActivityViewProvider;

public interface OrderRulesScreen extends ActivityViewProvider {

    void showRules(AlertInfo rules);

    void showMessage(String massage);

    void refreshContent();

    void finish();

    Intent getIntent();

    OrderRulesHost getController();

    void resetState();

    void showDialog(int dialogId);
}
