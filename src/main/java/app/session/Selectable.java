/*
 * An item that can be matched against an object, refreshed, and shown by key and label.
 */
package app.session;

public interface Selectable {
    boolean matches(Object obj);

    void refresh();

    String getKey();

    String getLabel();
}
