/*
 * Edits a decimal study parameter through the inherited spinner, offering values from the
 * parameter's minimum to its maximum in its step; storeValue hands the chosen text to the
 * parameter.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.View;

import app.LogUtils;
import atws.shared.ui.editor.DoubleRangeAdapter;
import chart.StudyParameter;

public class StudyDoubleEditor extends StudySpinnerParamEditor {

    private final StudyParameter.StudyParameterDouble param;

    public StudyDoubleEditor(final Context context, final View parent, final StudyParameter.StudyParameterDouble param, final StudyParamsWrapper wrapper) {
        super(parent, param, wrapper);
        
        this.param = param;
        
        double step = this.param.getStep();
        DoubleRangeAdapter adapter = new DoubleRangeAdapter(context, this.param.getMin(), this.param.getMax(), step, 2);
        getSpinner().setAdapter(adapter);
    }
    
    /**
     * Any exception from setValue is logged and not rethrown, so a bad entry does not end editing.
     */
    @Override protected void storeValue(String value) {
        try {
            param.setValue(value);
        } catch (Exception e) {
            LogUtils.logError("unable to parse Double value '" + value + "' : " + e, e);
        }
    }

}
