package atws.shared.fyi;

/**
 * Text of the FYI badge: the number of unread notifications, empty when there are none.
 */
public class FyiCounter {

    private static final FyiCounter INSTANCE = new FyiCounter();

    private String text = "";

    public static FyiCounter getInstance() {
        return INSTANCE;
    }

    public synchronized String getText() {
        return text;
    }

    /**
     * Sets the badge text; the listener runs when the text changed.
     */
    public void setCounterTextWithListener(String newText, Runnable onChanged) {
        String value = newText == null ? "" : newText;
        boolean changed;
        synchronized (this) {
            changed = !value.equals(text);
            text = value;
        }
        if (changed && onChanged != null) {
            onChanged.run();
        }
    }

    /** Shows the count, or nothing for zero. */
    public void setCount(int count, Runnable onChanged) {
        setCounterTextWithListener(count > 0 ? String.valueOf(count) : "", onChanged);
    }
}
