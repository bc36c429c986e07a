/*
 * Callback taking a Selectable model; ExpandedRowSubscription pushes ExpanderCell copies through
 * it.
 */
package atws.shared.activity.base;

import app.session.Selectable;

public interface ModelReceiver<T extends Selectable> {
    void onModel(T model);
}
