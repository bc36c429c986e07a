package atws.shared.ui.table;

/**
 * Generic test on a single value. Implementations override either test or accept; each of the two
 * answers through the other.
 */
public interface Predicate<T> {
    default boolean test( T data ) {
        return accept(data);
    }

    default boolean accept( T data ) {
        return test(data);
    }
}
