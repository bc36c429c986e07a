package atws.activity.trades;

/**
 * Told when a filter is applied to a list it shows.
 *
 * @param <T> - filter type.
 */
public interface FilterListener<T> {

    /**
     * Returns true when the filter changed and the list needs an update.
     */
    boolean applyFilter(T filter, Object source, boolean fromFragment);
}
