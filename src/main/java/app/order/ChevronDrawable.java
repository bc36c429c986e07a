package app.order;

/**
 * The parameters of an order request: the warnings text, the prompt text and the options
 * (decision maker) text; each may be null.
 */
public class ChevronDrawable {
    private final String warnings;
    private final String text;
    private final String options;

    public ChevronDrawable(String options) {
        this(null, null, options);
    }

    public ChevronDrawable(String warnings, String text, String options) {
        this.warnings = warnings;
        this.text = text;
        this.options = options;
    }

    public String getWarnings() {
        return warnings;
    }

    public String getText() {
        return text;
    }

    public String getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return "ChevronDrawable[warnings=" + warnings + ", text=" + text + ", options=" + options + "]";
    }
}
