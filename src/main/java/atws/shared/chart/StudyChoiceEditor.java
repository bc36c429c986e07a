/*
 * Edits a study parameter that takes one of a fixed set of string values through a drop-down. The
 * constructor inflates the drop-down into the parameter view's editor holder and fills it with the
 * choices for the owning sequence; refresh writes the chosen item back to the parameter.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import atws.shared.AppResources;
import chart.StudyParameter;

import java.util.Arrays;
import java.util.List;

public class StudyChoiceEditor extends StudyParamView {

    private final StudyParameter.StudyParameterChoice param;

    private final Spinner choiceSpinner;

    private ArrayAdapter<String> adapter;

    public StudyChoiceEditor(final View parent, final StudyParameter.StudyParameterChoice param, final StudyParamsWrapper wrapper) {
        super(parent, param, wrapper);

        this.param = param;

        Context context = parent.getContext();
        ViewGroup editorsHolder = (ViewGroup) getView().findViewById(AppResources.ViewIds.study_param_editor_holder);

        View choiceSpinnerHolder = LayoutInflater.from(context).inflate(AppResources.LayoutIds.study_param_choice, editorsHolder, false);
        addTo(editorsHolder, choiceSpinnerHolder);

        choiceSpinner = (Spinner) choiceSpinnerHolder.findViewById(AppResources.ViewIds.dropDown);

        final String sequenceTitle = getOwnerName();
        String[] symbolsChoices = param.choicesFor(sequenceTitle).getChoices();
        List<String> choicesList = Arrays.asList(symbolsChoices);
        adapter = new ArrayAdapter<String>(context, AppResources.LayoutIds.support_simple_spinner_dropdown_item, choicesList);
        choiceSpinner.setAdapter(adapter);

        // With no index found for the owner, the first choice is selected.
        int index = param.indexOfValue(sequenceTitle);
        index = (index != -1) ? index : 0;
        choiceSpinner.setSelection(index);

    }

    /**
     * Copies the current selection into the parameter; an empty choice list gives a null
     * selection.
     */
    @Override public void refresh() {
        String selectedValue = (String)choiceSpinner.getSelectedItem();
        param.setValue(selectedValue);
    }

}
