/*
 * A row that carries only a text label fixed at construction.
 */
package app.rows;

public class LabelRow extends BaseRow {

    private final String label;


    public LabelRow(String text) {
        label = text;
    }


    public String getLabel() {
        return label;
    }
}
