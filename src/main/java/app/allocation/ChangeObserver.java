package app.allocation;

/**
 * Told when the session's account data has changed.
 */
public interface ChangeObserver {
    void onChange();
}
