/*
 * Extends the rules data with actions that apply rule changes, update or remove alerts, show
 * messages and errors, and expose the delete controller.
 */
package atws.shared.activity.alerts;

import alerts.AlertInfo;

public interface OrderRulesHost extends OrderRulesData {

    void applyUpdate(Long alertId, boolean remove, boolean refresh);

    void showMessage(String msg);

    void applyRules(boolean addCondition, AlertInfo alert, boolean preserve, Boolean defTr, Runnable callback);

    void showError(String mess);

    AlertConditionController.DeleteAction getController();

}
