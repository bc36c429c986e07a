package properties;

/**
 * Takes back its state from the text its serialize wrote.
 */
public interface Loadable {
    void load(String text);

    default void restore(String text) {
        load(text);
    }
}
