/*
 * Selector with a second, dependent view that is shown only while the condition flag is set and
 * the selector itself is visible. Changing either one re-evaluates the dependent view.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.view.View;

class ConditionalVisibilityView extends ViewBackedSelector {
    private boolean condition;
    private final View conditionView;

    ConditionalVisibilityView(View view, View conditionView, Activity parent, FieldRow.Listener listener) {
        super(view, parent, listener);
        this.conditionView = conditionView;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        updateView();
    }

    public void setCondition(boolean condition) {
        this.condition = condition;
        updateView();
    }

    private void updateView() {
        if (conditionView != null) {
            // A null condition view is ignored, and hidden means GONE, so the view takes no layout
            // space.
            conditionView.setVisibility(condition && isVisible() ? View.VISIBLE : View.GONE);
        }
    }
}
