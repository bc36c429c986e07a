package atws.shared.activity.alerts;

import atws.shared.activity.base.StatefulActivityBinder;

/**
 * Hooks used by the alert list to apply updates and report errors.
 */
public interface OrderRulesCallbacks {

    void applyUpdate(Long alertId, boolean remove, boolean refresh);

    AlertActions.DeleteAction getRuleModel();

    StatefulActivityBinder.MessageState getErrorHandler();
}
