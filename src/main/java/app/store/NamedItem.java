/*
 * A key/value entry that is always enabled and labelled by its key; the value can be changed, but
 * the key has no setter.
 */
package app.store;

public class NamedItem extends LabeledBase {
    private String key;
    private String value;

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public NamedItem(String key, String value) {
        super(true);
        this.key = key;
        this.value = value;
        refreshLabel();
    }

    /**
     * The label always equals the key; setValue does not change it.
     */
    public void refreshLabel() {
        setLabel(key);
    }

}
