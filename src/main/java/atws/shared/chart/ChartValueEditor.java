/*
 * Spinner editor for an integer study parameter, offering every value from the parameter's minimum
 * to its maximum.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.View;

import atws.shared.ui.editor.IntRangeAdapter;
import chart.StudyParameter;

public class ChartValueEditor extends StudySpinnerParamEditor {

    private final StudyParameter.StudyParameterInteger parameter;

    public ChartValueEditor(Context context,
                            View view,
                            StudyParameter.StudyParameterInteger parameter,
                            StudyParamsWrapper paramsWrapper) {
        super(view, parameter, paramsWrapper);
        this.parameter = parameter;

        int min = this.parameter.getMin();
        int max = this.parameter.getMax();
        IntRangeAdapter intRangeAdapter = new IntRangeAdapter(context, min, max);
        getSpinner().setAdapter(intRangeAdapter);
    }

    @Override
    protected void storeValue(String value) {
        // The round trip through int stores canonical text, e.g. "07" becomes "7". Non-numeric
        // text throws NumberFormatException.
        int intValue = Integer.parseInt(value);
        this.parameter.setValue(Integer.toString(intValue));
    }
}
