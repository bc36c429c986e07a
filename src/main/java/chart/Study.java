package chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A study from the study config with its parameters. A selected copy also carries whether it is
 * active, its title and the sec type its parameter defaults were taken for.
 */
public class Study {
    private final String code;
    private final String name;
    private final String description;
    private final String shortDescription;
    private final int worstLineAttribute;
    private final StudyGroup group;
    private final String serviceIds;
    private final List<StudyParameter> parameters = new ArrayList<StudyParameter>();

    private boolean active = true;
    private boolean selected;
    private String title;
    private String secTypeCode;

    public Study(String code, String name, String description, String shortDescription,
                 int worstLineAttribute, StudyGroup group, String serviceIds) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.shortDescription = shortDescription;
        this.worstLineAttribute = worstLineAttribute;
        this.group = group;
        this.serviceIds = serviceIds;
    }

    public String getCode() {
        return code;
    }

    /**
     * The worst line attribute: where the study draws (see ChartOptions.ChartType), so that
     * studies can be filtered by placement.
     */
    public int getId() {
        return worstLineAttribute;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public StudyGroup getGroup() {
        return group;
    }

    public String getServiceIds() {
        return serviceIds;
    }

    public List<StudyParameter> getParameters() {
        return parameters;
    }

    public void addParameter(StudyParameter parameter) {
        parameters.add(parameter);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title != null ? title : name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSecTypeCode() {
        return secTypeCode;
    }

    /**
     * Takes the parameter defaults of the sec type for every parameter that has no value yet.
     */
    public void setSecTypeCode(String secTypeCode) {
        this.secTypeCode = secTypeCode;
        for (StudyParameter param : parameters) {
            if (param.getValue() == null) {
                param.resolveValue(secTypeCode);
            }
        }
    }

    /** Sets the parameters named in the map; the others keep their values. */
    public void setParameterValues(Map<String, String> values) {
        for (StudyParameter param : parameters) {
            String value = values.get(param.getId());
            if (value != null) {
                param.setValue(value);
            }
        }
    }

    /**
     * The request value: the code and every parameter as id=value, joined by "|"; parameters
     * without a value take the default of the sec type.
     */
    public String getValue(String secTypeCode) {
        StringBuilder b = new StringBuilder(code);
        for (StudyParameter param : parameters) {
            if (param.getValue() == null) {
                param.resolveValue(secTypeCode);
            }
            b.append('|').append(param.formatValue(secTypeCode));
        }
        return b.toString();
    }

    /** The code and the parameters that have a value, as id=value, joined by "|". */
    public String getParamsString() {
        StringBuilder b = new StringBuilder(code);
        for (StudyParameter param : parameters) {
            if (param.getValue() != null) {
                b.append('|').append(param.toKeyValue());
            }
        }
        return b.toString();
    }

    /** A copy with copied parameters (values kept) and the same selection state. */
    public Study copy() {
        Study copy = new Study(code, name, description, shortDescription, worstLineAttribute, group, serviceIds);
        for (StudyParameter param : parameters) {
            StudyParameter paramCopy = param.copy();
            paramCopy.setValue(param.getValue());
            copy.parameters.add(paramCopy);
        }
        copy.active = active;
        copy.selected = selected;
        copy.title = title;
        copy.secTypeCode = secTypeCode;
        return copy;
    }

    @Override
    public String toString() {
        return "Study[" + code + ", " + name + ", active=" + active + "]";
    }
}
