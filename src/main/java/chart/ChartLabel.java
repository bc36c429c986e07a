package chart;

import java.util.List;

/**
 * Title of a chart view: the current period, the periods offered beside it, and the corner the
 * label takes on the chart once drawn (right and bottom edges), which the series keep clear of.
 */
public class ChartLabel {
    private final String text;
    private List<String> labels;
    private int labelBottom;
    private int labelRight;

    public ChartLabel(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** The current period is the label text. */
    public String getPeriod() {
        return text;
    }

    public List<String> getLabels() {
        return labels;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    /** Position of the current period among the offered ones; 0 when it is not among them. */
    public int getIndex() {
        int index = labels != null && text != null ? labels.indexOf(text) : -1;
        return Math.max(index, 0);
    }

    public void setLabelBottom(int labelBottom) {
        this.labelBottom = labelBottom;
    }

    public void setLabelRight(int labelRight) {
        this.labelRight = labelRight;
    }

    /** Lowest y a value may take under the label. */
    public int getMinDistance() {
        return labelBottom;
    }

    /** Points right of this x are clear of the label. */
    public int getMaxDistance() {
        return labelRight;
    }

    @Override
    public String toString() {
        return "ChartLabel[" + text + "]";
    }
}
