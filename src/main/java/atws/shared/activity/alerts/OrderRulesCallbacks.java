/*
 * Lets an alerts list push an update for one alert and reach its delete action and error-message
 * state.
 */
package atws.shared.activity.alerts;

import atws.shared.activity.base.StatefulActivityBinder;

public interface OrderRulesCallbacks {

    void applyUpdate(Long alertId, boolean remove, boolean refresh);

    AlertConditionController.DeleteAction getRuleModel();

    StatefulActivityBinder.MessageState getErrorHandler();
}
