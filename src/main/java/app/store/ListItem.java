/*
 * An entry with a fixed id and a changeable label; toString returns the label.
 */
package app.store;

public class ListItem {
    private final String id;
    private String label;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ListItem(String id) {
        // The label stays null until set, so toString returns null.
        this(id, null);
    }

    public ListItem(String id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
