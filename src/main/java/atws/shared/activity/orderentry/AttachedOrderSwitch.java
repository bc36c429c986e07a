/*
 * Switch row that holds an AttachOrderDisplayStatus as its value and keeps the switch's checked
 * state equal to whether that status is attached. Toggling the switch rewrites the status in
 * place, and the click then reports the new checked state to the listener. A tap anywhere on the
 * row is forwarded to the switch. The row shows only when the base bracket check allows it and the
 * paired ControlsVisibilityToggle is expanded, and the separate container view is shown or hidden
 * with it.
 */
package atws.shared.activity.orderentry;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import app.order.AttachOrderDisplayStatus;
import app.order.OrderDisplay;
import app.order.OrderTypeSpec;

public class AttachedOrderSwitch extends BracketCheckBase {

    private final ControlsVisibilityToggle controlsState;
    private final SwitchCompat switchView;
    private final View containerView;

    @Override
    public void applyValue(Object value) {
        setControlsState((AttachOrderDisplayStatus) value);
    }

    public AttachedOrderSwitch(View rootView, int pendingSwitchViewId, View containerView,
                               ControlsVisibilityToggle controlsState, Activity activity,
                               FieldRow.Listener listener, DropDownParamItem<OrderTypeSpec> flagSource) {
        super(rootView, activity, listener, flagSource);
        this.controlsState = controlsState;
        switchView = (SwitchCompat) rootView.findViewById(pendingSwitchViewId);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AttachOrderDisplayStatus status = (AttachOrderDisplayStatus) getValue();
                // Only a mismatch is written back, so a setChecked call from setControlsState,
                // which already matches the status, leaves the status untouched.
                if (status.getStatus().isAttached() != isChecked) {
                    status.setStatus(isChecked ? AttachOrderDisplayStatus.Status.ATTACHED_ORDER : AttachOrderDisplayStatus.Status.DISPLAYED_CONTROLS);
                }
            }
        });
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click listener runs after the checked state has changed, so the callback
                // receives the new value.
                getCallback().onChanged(AttachedOrderSwitch.this, switchView.isChecked());
            }
        });
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView.performClick();
            }
        });
        this.containerView = containerView;
        // Starts from a hidden-controls status, so the check listener has a value to read before
        // any model is bound.
        setControlsState(new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS, null));
    }

    @Override
    public Object getCurrentValue() {
        return getControlsState();
    }

    @Override
    protected String formatValue(Object value) {
        return controlsName((AttachOrderDisplayStatus) value);
    }

    @Override
    public boolean allowsEmpty() {
        return true;
    }

    public boolean isSwitchChecked() {
        return switchView.isChecked();
    }

    @Override
    public void setDataValid(boolean isValid) {
        super.setDataValid(isValid);
        AttachOrderDisplayStatus state = getControlsState();
        // Once the data is valid, an attached status falls back to hidden controls, and
        // re-applying it brings the switch in line.
        if (isValid && state.getStatus() == AttachOrderDisplayStatus.Status.ATTACHED_ORDER) {
            state.setStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS);
            setControlsState(state);
        }
    }

    @Override
    public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);
        containerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateVisibility() {
        super.updateVisibility();
        // super sets visibility from the bracket check, and this call then narrows it, so the row
        // stays hidden while the toggle is collapsed.
        setVisible(isVisible() && controlsState.isExpanded());
    }

    protected String controlsName(AttachOrderDisplayStatus status) {
        return status.toString();
    }

    public AttachOrderDisplayStatus getControlsState() {
        return (AttachOrderDisplayStatus) getValue();
    }

    public void setControlsState(AttachOrderDisplayStatus controlsState) {
        // Null becomes a fresh hidden-controls status, so the value and the switch are never set
        // from null.
        if (controlsState == null) {
            controlsState = new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS, null);
        }
        // The switch shows the state itself; the row has no value text to update.
        setCurrentValue(controlsState);
        switchView.setChecked(controlsState.getStatus().isAttached());
    }

    @Override
    public void bindModel(Object dataView) {
        // super.bindModel runs first and computes the bracket check and visibility. With the base
        // extractValue returning null and allowsEmpty true, value stays null and the current state
        // is kept. When a subclass returns a string, it is parsed, and an attached result also
        // expands the toggle so its controls show.
        super.bindModel(dataView);
        OrderDisplay order = (OrderDisplay) dataView;
        AttachOrderDisplayStatus value = null;
        Object binding = extractValue(order);
        if (binding instanceof String) {
            value = AttachOrderDisplayStatus.parse((String) binding);
        } else if (binding instanceof AttachOrderDisplayStatus) {
            value = (AttachOrderDisplayStatus) binding;
        }
        if (value != null || !isEmptyAllowed()) {
            setControlsState(value);
            if (value != null) {
                if (value.getStatus().isAttached()) {
                    controlsState.setExpanded(true);
                }
            }
        }
    }

    /**
     * Hook for subclasses to read the attach status from the order, either as a string or as an
     * AttachOrderDisplayStatus.
     */
    protected Object extractValue(OrderDisplay order) {
        return null;
    }
}
