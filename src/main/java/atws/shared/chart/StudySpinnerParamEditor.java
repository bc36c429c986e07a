/*
 * Base for a study parameter edited through a drop-down. The constructor inflates the number
 * layout into the view's editor holder and finds the spinner in the given view. setValue selects
 * an entry by its string, and refresh passes the selected item's string, or null when nothing is
 * selected, to storeValue, which each subclass implements to keep the value.
 */
package atws.shared.chart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.AppResources;
import atws.shared.ui.editor.TwsSpinnerEditor;
import chart.StudyParameter;

public abstract class StudySpinnerParamEditor extends StudyParamView {
    private final TwsSpinnerEditor spinner;

    public StudySpinnerParamEditor(View theView, StudyParameter parameter, StudyParamsWrapper wrapper) {
        super(theView, parameter, wrapper);

        ViewGroup group = (ViewGroup) getView().findViewById(AppResources.ViewIds.study_param_editor_holder);
        LayoutInflater inflater = LayoutInflater.from(theView.getContext());
        View layout = inflater.inflate(AppResources.LayoutIds.study_param_number, group, false);
        addTo(group, layout);
        spinner = (TwsSpinnerEditor) theView.findViewById(AppResources.ViewIds.dropDown);
    }

    protected TwsSpinnerEditor getSpinner() {
        return spinner;
    }

    @Override
    public void setValue(String t) {
        spinner.setSelection(t);
    }

    @Override
    public void refresh() {
        storeValue(getSelectionText());
    }

    protected String getSelectionText() {
        Object o = spinner.getSelection();
        return o == null ? null : o.toString();
    }

    protected abstract void storeValue(String selectionText);

}
