package atws.shared.activity.optionchain;

import android.app.Activity;
import android.view.View;

import app.StringVector;

import atws.shared.state.StateListener;
import atws.shared.ui.SwipePageFlipper;

import contract.Right;

import optionchain.OptionChainLegData;

import java.util.List;

/**
 * Provides access to activity methods.
 */
public interface ActivityHost {
    Activity getActivity();

    View findViewById(int viewId);

    void runOnUi(Runnable r);

    /** The table adapter of the chain page shown now (may be null while no page is shown). */
    TouchHandler getTouchHandler();

    OptionChainPageTracker getChainData();

    SwipePageFlipper getSwiper();

    ComboPresenter getPresenter();

    /** Listener for the underlying's market data shown in the header. */
    StateListener getStateListener();

    /** Listener for the market data shown in the price panel. */
    StateListener getPricePanel();

    /** Re-schedules the request for the rows on screen of the current page once it settled. */
    void onAuthCancelled();

    /** Tells the listener whether the combo is in edit mode. */
    void setCompactMode(boolean isCompact);

    /** Reloads the rows of the page shown. */
    void onRefreshRequested();

    boolean isStrategyBuilderOn();

    void showComboOptions();

    void hideComboOptions();

    void showStrategyBuilder();

    void closeStrategyBuilder();

    void hideBuilderPanels();

    void setSelectedExpiry(String expiry);

    /** Builds one page per expiry and the expiry tabs. */
    void populateChains(StringVector expiries, StringVector transitionLabels, StringVector highlighted, StringVector markets);

    void setDirectedExchangeSpinner(StringVector exchanges);

    /** Whether the exchange did change. */
    boolean changeExchange(String exchange);

    /** Drops all pages and tabs. */
    void refreshPages();

    void refreshCurrentChain();

    void onDestroyLogic2();

    /** Requests the leg details of the given strike ranges on the page. */
    void applyChainFilter(OptionChainPage page, List<String> strikeRanges);

    /** Whether the leg panel needs an update. */
    boolean onSelectionChanged(OptionChainLegData selected, Right right, String columnId, boolean force);

    /** Drops the selected legs and redraws every page. */
    void clearSelection();

    void openChainSettings(String tag);

    default View findView(int viewId) {
        return findViewById(viewId);
    }

    /**
     * force is passed as given to the implementation.
     */
    default boolean addLeg(OptionChainLegData row, Right right, String expiry, boolean force) {
        return onSelectionChanged(row, right, expiry, force);
    }

    default boolean selectExchange(String exchange) {
        return changeExchange(exchange);
    }

    default void selectExpiryDate(String expiry) {
        setSelectedExpiry(expiry);
    }

    default void requestStrikes(OptionChainPage page, List<String> strikeRanges) {
        applyChainFilter(page, strikeRanges);
    }
}
