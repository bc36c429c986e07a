/*
 * Shows the add, AND and OR buttons under the condition list and passes button clicks to the
 * screen as one-letter operator codes. setButtonsVisible shows either the add button alone or the
 * AND and OR pair, never both sets at once. Values are converted to and from display text through
 * MtaReportType labels, and most FieldRow hooks are overridden to do nothing.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.view.View;

import alerts.MtaReportType;

import atws.shared.AppResources;
import atws.shared.activity.orderentry.FieldRow;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ConditionListRow extends FieldRow {
    private final View orButton;
    private final View andButton;
    private final View addButton;
    private OrderRulesScreen screen;

    @Override
    protected void onValueBound(Object val) {
        onConditionSelected((MtaReportType)val);
    }
    @Override
    protected void updateDisplay(Object displayValue) {
        onConditionBound((MtaReportType)displayValue);
    }
    @Override
    protected Object parseValue(String displayText) {
        return parseCondition(displayText);
    }
    @Override
    protected String formatValue(Object value) {
        return conditionLabel((MtaReportType)value);
    }

    /**
     * The display text is the type's label, and parseCondition reverses it with fromLabel, so a
     * label converts back to the same type.
     */
    protected String conditionLabel(MtaReportType op) {
        return op.getLabel();
    }
    public ConditionListRow(OrderRulesScreen screen, ArrayList<MtaReportType> chartClasses, View root, int viewId) {
        // The row is created with a no-op change listener, so value changes here do not reach the
        // form's fieldChangeListener.
        super(screen.getActivity(), chartClasses, root, viewId, -1, FieldRow.Listener.NO_OP);
        this.screen = screen;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The add button falls through to "n". The AND and OR buttons map to "a" and "o".
            	String operator = "n";
            	if (v == andButton) {
            		operator = "a";
            	} else if (v == orButton) {
            		operator = "o";
            	}
            	notifyOperator(operator);
            }
        };

        addButton = root.findViewById(AppResources.ViewIds.add_condition);
        addButton.setOnClickListener(listener);

        orButton = root.findViewById(AppResources.ViewIds.add_condition_or);
        orButton.setOnClickListener(listener);

        andButton = root.findViewById(AppResources.ViewIds.add_condition_and);
        andButton.setOnClickListener(listener);
    }

    public MtaReportType getSelectedType() {
        return null;
    }

    protected MtaReportType parseCondition(String displayText) {
        return MtaReportType.fromLabel(displayText);
    }

    /**
     * Passing true shows only the add button, and passing false shows only AND and OR.
     * AlertFormPanel passes true while its condition list is empty.
     */
    public void setButtonsVisible(boolean visible) {
    	ViewUtils.setVisible(addButton, visible);
    	ViewUtils.setVisible(orButton, !visible);
    	ViewUtils.setVisible(andButton, !visible);
    }

    protected void onConditionBound(MtaReportType condition) {
    }

    @Override
    public void bindModel(Object model) {
    }

    protected void onConditionSelected(MtaReportType operator) {
    }

    private void notifyOperator(String operator) {
        // The operator code is handed to the screen through showMessage.
        screen.showMessage(operator);
    }

    @Override
    protected void applyVisibility() {
    }
    @Override
    public boolean isValueShown() {
        return false;
    }
    @Override
    protected void setupAdapter(Activity activity, List items) {
    }
    @Override
    protected void setItems(List items) {
    }
    @Override
    public Object getCurrentValue() {
        return getSelectedType();
    }
}
