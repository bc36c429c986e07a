package forms;

/**
 * One item of a form section: its name, the type of input and its value.
 */
public class FormItem {
    private final String name;
    private final String type;
    private final String value;

    public FormItem(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "FormItem[" + name + ", " + type + ", " + value + "]";
    }
}
