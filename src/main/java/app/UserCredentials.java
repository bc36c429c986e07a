/*
 * Holds two texts read through several aliases: the code, key and currency getters all return the
 * first, and the label, display name and value getters return the second.
 */
package app;

/**
 * An immutable pair of texts: a code (key) and the label shown for it, e.g. ("ALL", "All").
 */
public class UserCredentials {
    private final String first;
    private final String second;

    public UserCredentials(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public String getCode() {
        return first;
    }

    public String getKey() {
        return first;
    }

    public String getCurrency() {
        return first;
    }

    public String getLabel() {
        return second;
    }

    public String getDisplayName() {
        return second;
    }

    public String getValue() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserCredentials that = (UserCredentials) o;
        // Both texts take part in equality, so pairs with the same code but another label differ.
        return LogUtils.areEqual(first, that.first) && LogUtils.areEqual(second, that.second);
    }

    @Override
    public int hashCode() {
        // Null texts count as 0, e.g. (null, null) hashes to 31*0+0 = 0.
        return 31 * (first != null ? first.hashCode() : 0) + (second != null ? second.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Only the label is printed, so pairs that differ only in code print alike.
        return second;
    }
}
