/*
 * Holds a name and an optional label fixed at construction, plus a mutable enabled flag; the
 * shorter constructors default the label to null and enabled to false.
 */
package app;

public class NamedValue {
    private String name;
    private String label;
    private boolean enabled;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public NamedValue(String name) {
        this(name, null, false);
    }

    public NamedValue(String name, String label) {
        this(name, label, false);
    }

    public NamedValue(String name, String label, boolean enabled) {
        this.name = name;
        this.label = label;
        this.enabled = enabled;
    }
}
