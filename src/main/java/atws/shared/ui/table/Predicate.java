package atws.shared.ui.table;

/**
 * Generic test on a single value. Implementations override one of test, accept and matches; the
 * three answer through each other in turn.
 */
public interface Predicate<T> {
    default boolean test( T data ) {
        return accept(data);
    }

    default boolean accept( T data ) {
        return matches(data);
    }

    default boolean matches( T data ) {
        return test(data);
    }
}
