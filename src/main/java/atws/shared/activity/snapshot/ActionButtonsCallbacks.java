/*
 * Click hooks that ActionButtonsPanel calls, each bound to one of its buttons.
 */
package atws.shared.activity.snapshot;

public interface ActionButtonsCallbacks {

    void onOptionsClick();

    // web app options
    void onWebappOptionsClick();

    void onFuturesClick();

    void onBookTraderClick();

    void onWheelClick();

    void onWatchlistClick();

    void refreshSections();
}
