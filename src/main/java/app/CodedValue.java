package app;

/**
 * A value identified by a one-character code, with the display name shown for it.
 */
public class CodedValue {
    private final char code;
    private final String name;

    protected CodedValue(char code, String name) {
        this.code = code;
        this.name = name;
    }

    public char getCode() {
        return code;
    }

    public char toChar() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return name;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
