/*
 * Pairs a value with a label and an optional detail; the display text is "label: detail" only for
 * detailed entries with a non-empty detail.
 */
package atws.shared.persistent;

import app.LogUtils;

public  class LabeledValue  {
    private String value;
    private String label;
    private String detail;
    private boolean detailed;

    public String getValue() {
        return value;
    }

    public String getDisplayText() {
        return detailed && LogUtils.isNotEmpty(detail) ? label + ": " + detail : label;
    }

    public String getDetail()  {
        return detail;
    }

    public boolean isDetailed() {
        return detailed;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public LabeledValue(String value, String label, boolean detailed) {

        this.value = value;
        this.label = label;
        this.detailed = detailed;
        // Non-detailed entries take the value as their detail, which getDetail returns but the
        // display text ignores.
        if ( !this.detailed) {
            this.detail = this.value;
        }
    }
}
