/*
 * Collapsible header that tracks whether the attached-order controls are expanded and hides itself
 * while they are. It reports that state through two fixed status objects. A tap expands and then
 * notifies the listener, and valid data collapses it again.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.view.View;

import app.order.AttachOrderDisplayStatus;

public class ControlsVisibilityToggle extends BracketCheckBase {

    private boolean expanded;
    private AttachOrderDisplayStatus hiddenState = new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS, null);
    private AttachOrderDisplayStatus displayedState = new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.DISPLAYED_CONTROLS, null);

    @Override
    public void applyValue(Object value) {
        setState((AttachOrderDisplayStatus) value);
    }

    public ControlsVisibilityToggle(View rootView, Activity activity, FieldRow.Listener listener, DropDownParamItem flagSource) {
        super(rootView, activity, listener, flagSource);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlsVisibilityToggle.this.toggleControls();
            }
        });
    }

    @Override
    public Object getCurrentValue() {
        return currentState();
    }

    private void toggleControls() {
        // Setting the displayed state expands the controls on every tap, so repeated taps keep
        // them expanded; the callback gets the new expanded flag.
        setState(displayedState);
        getCallback().onChanged(this, expanded);
    }

    @Override
    public boolean allowsEmpty() {
        return true;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Returns false even though allowsEmpty returns true, so callers that use this method treat
     * the row as never empty.
     */
    @Override
    public boolean isEmptyAllowed() {
        return false;
    }

    @Override
    public void setDataValid(boolean isValid) {
        super.setDataValid(isValid);
        // Valid data collapses the controls; invalid data keeps the current expansion.
        setExpanded(expanded && !isValid);
    }

    public AttachOrderDisplayStatus currentState() {
        return expanded ? displayedState : hiddenState;
    }

    public void setExpanded(boolean expanded) {
        setState(expanded ? displayedState : hiddenState);
    }

    public void setState(AttachOrderDisplayStatus state) {
        if (state != null) {
            // Any status other than HIDDEN_CONTROLS expands and null collapses; the row is then
            // visible only while collapsed.
            switch (state.getStatus()) {
                case HIDDEN_CONTROLS:
                    expanded = false;
                    break;
                default:
                    expanded = true;
                    break;
            }
        } else {
            expanded = false;
        }
        setVisible(!expanded);
    }
}
