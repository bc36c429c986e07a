package sync;

import watchlist.WatchlistRequest;

/**
 * The channel over which watchlists are synchronized with the server.
 */
public final class WatchlistChannel {

    /**
     * A step of the synchronization, tied to the watchlist request it sends. A completed step is
     * one after which the local watchlists match the server.
     */
    public enum Action {
        INIT_SETUP(WatchlistRequest.RequestType.INIT_SETUP, true),
        LIST(WatchlistRequest.RequestType.LIST_WATCHLIST, true),
        GET_AND_SUBSCRIBE(WatchlistRequest.RequestType.GET_AND_SUBSCRIBE, true),
        SAVE(WatchlistRequest.RequestType.SAVE, false),
        UNSUBSCRIBE(WatchlistRequest.RequestType.UNSUBSCRIBE, false);

        private final WatchlistRequest.RequestType requestType;
        private final boolean completed;

        Action(WatchlistRequest.RequestType requestType, boolean completed) {
            this.requestType = requestType;
            this.completed = completed;
        }

        public WatchlistRequest.RequestType requestType() {
            return requestType;
        }

        public boolean isCompleted() {
            return completed;
        }

        /**
         * Null for a request type no action sends.
         */
        public static Action of(WatchlistRequest.RequestType requestType) {
            for (Action action : values()) {
                if (action.requestType == requestType) {
                    return action;
                }
            }
            return null;
        }
    }

    private WatchlistChannel() {
    }
}
