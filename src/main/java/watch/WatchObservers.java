package watch;

import app.ListenerList;

/**
 * The observers of watchlist changes.
 */
public class WatchObservers extends ListenerList<WatchObserver> {
}
