package atws.shared.ui.table;

/**
 * Generic test on a single value.
 */
public interface Predicate<T> {
    boolean test( T data ); 
}
