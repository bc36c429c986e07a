package atws.shared.activity.orderentry;

import android.app.Activity;
import android.view.View;

import app.order.OrderTypeSpec;

/**
 * Bracket check shown only while the precondition is expanded and none of the
 * attached-order switches is on.
 */
public class GroupedButtonsEnabler<T> extends BracketCheckBase<T> {
    private final ControlsVisibilityToggle precondition;
    private final AttachedOrderSwitch[] buttons;
    private final ConditionalVisibilityView footer;

    public GroupedButtonsEnabler(View anchor, Activity parent, DropDownParamItem<OrderTypeSpec> field, ControlsVisibilityToggle precondition, ConditionalVisibilityView footer, AttachedOrderSwitch... buttons) {
        super(anchor, parent, field);
        this.precondition = precondition;
        this.buttons = buttons;
        this.footer = footer;
    }

    @Override
    public void updateVisibility() {
        super.updateVisibility();
        boolean visible = isVisible() && precondition.isExpanded();
        for (AttachedOrderSwitch button : buttons) {
            visible = visible && !button.isSwitchChecked();
        }
        setVisible(visible);
        // The footer follows the same visibility result.
        footer.setCondition(visible);
    }

    @Override
    protected boolean hasFlag(int value) {
        // Any value of 1 or above counts as the flag being set.
        return value >= 1;
    }
}
