package atws.shared.chart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.R;
import chart.StudyParameter;

/**
 * Editor row of one study parameter: the parameter name and a holder for the editor control,
 * added to the parent view. Subclasses put their control into the holder.
 */
public abstract class StudyParamView {

    private final View view;
    private final StudyParameter parameter;
    private final StudyParamsWrapper wrapper;

    protected StudyParamView(View parent, StudyParameter parameter, StudyParamsWrapper wrapper) {
        this.parameter = parameter;
        this.wrapper = wrapper;
        ViewGroup group = (ViewGroup) parent;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.study_param_row, group, false);
        TextView label = (TextView) view.findViewById(R.id.study_param_name);
        label.setText(parameter.getName());
        group.addView(view);
        wrapper.register(this);
    }

    public View getView() {
        return view;
    }

    public StudyParameter getParameter() {
        return parameter;
    }

    /** Security type code the parameter's choices and defaults depend on. */
    protected String getOwnerName() {
        return wrapper.getOwnerName();
    }

    protected void addTo(ViewGroup holder, View editor) {
        holder.addView(editor);
    }

    public void setValue(String value) {
        parameter.setValue(value);
    }

    /** Writes the value shown by the editor into the parameter. */
    public abstract void refresh();
}
