package app.core.protocol;

/**
 * Base to support listeners that are looking for Strings or ints.
 */
public interface BaseListener {
    /**
     * Called with a string value.
     */
    void onStringValue(String value);

    /**
     * Called with an integer value.
     */
    void onIntValue(int value);
}
