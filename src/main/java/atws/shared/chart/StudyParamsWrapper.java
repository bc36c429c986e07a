package atws.shared.chart;

import java.util.ArrayList;
import java.util.List;

import chart.StudyParameter;

/**
 * The parameters of one study being edited, together with the security type code of the chart's
 * instrument (parameters may have a different choice list or default per security type).
 */
public class StudyParamsWrapper {

    private final String ownerName;
    private final List<StudyParameter> parameters;
    private final List<StudyParamView> editors = new ArrayList<StudyParamView>();

    /**
     * @param ownerName security type code of the charted instrument
     * @param parameters the study's parameters; edited in place
     */
    public StudyParamsWrapper(String ownerName, List<StudyParameter> parameters) {
        this.ownerName = ownerName;
        this.parameters = parameters;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public List<StudyParameter> getParameters() {
        return parameters;
    }

    void register(StudyParamView editor) {
        editors.add(editor);
    }

    /** Writes the value shown by every editor back into its parameter. */
    public void refresh() {
        for (StudyParamView editor : editors) {
            editor.refresh();
        }
    }

    /** The parameters as "id=value" pairs joined by ',', in their order. */
    public String toKeyValues() {
        StringBuilder sb = new StringBuilder();
        for (StudyParameter parameter : parameters) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(parameter.toKeyValue());
        }
        return sb.toString();
    }
}
