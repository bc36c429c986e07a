package atws.activity.trades;

/**
 * Holds the filter of a trades list; a change is passed on only by the side that started it.
 *
 * @param <T> - filter type.
 */
public interface FilterHolder<T> {

    T getSubscription();

    /**
     * Returns true when the filter changed; with reload set the list is reloaded for it.
     */
    boolean setSubscription(T subscription, Object sender, boolean reload);
}
