/*
 * Base for items that have a label and an enabled flag fixed at construction; getTitle returns the
 * same label, and subclasses set it through setLabel.
 */
package app.store;

public abstract class LabeledBase {
    private String label;
    private boolean enabled;

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected void setLabel(String label) {
        this.label = label;
    }

    public LabeledBase(boolean enabled) {
        this.enabled = enabled;
    }

}
