/*
 * Activity hook that runs a runnable when ready; NavMenu defers launches through it after closing
 * the drawer.
 */
package atws.activity.menu;

public interface PendingActionHost {
    void runWhenReady(final Runnable whenReady);
}
