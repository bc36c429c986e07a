/*
 * Adapts an OptionChainActivity to the ActivityHost interface so shared option-chain code can
 * drive the activity without depending on its class. Nearly every method forwards straight to the
 * activity held in the single final field. The touch handler and the controller both resolve to
 * the activity's current chain view at call time, so they follow page changes instead of being
 * cached. refreshCurrentChain is the one method with logic of its own: it skips the refresh when
 * no chain view exists. The adapter keeps no state beyond the activity reference, so building a
 * new adapter for each activity binding is enough to retarget callers.
 */
package atws.activity.combo;

import android.app.Activity;
import android.view.View;

import app.StringVector;

import atws.shared.activity.optionchain.ActivityHost;
import atws.shared.activity.optionchain.ComboPresenter;
import atws.shared.activity.optionchain.OptionChainPage;
import atws.shared.activity.optionchain.OptionChainPageTracker;
import atws.shared.activity.optionchain.TouchHandler;
import atws.shared.state.StateListener;
import atws.shared.ui.SwipePageFlipper;

import optionchain.OptionChainLegData;

import contract.Right;

import java.util.List;

public class OptionChainActivityAdapter implements ActivityHost {

    /**
     * The activity every call is forwarded to; it is fixed at construction, so an adapter stays
     * tied to one activity instance for its whole life.
     */
    private final OptionChainActivity activity;

    public OptionChainActivityAdapter(OptionChainActivity activity) {
        this.activity = activity;
    }

    /**
     * The touch handler is the current chain view itself, looked up anew on each call. It may be
     * null, which is the same case refreshCurrentChain checks for.
     */
    @Override
    public TouchHandler getTouchHandler() {
        return getController();
    }

    /**
     * This is not part of ActivityHost; it gives callers in this package the concrete
     * OptionChainTableAdapter type rather than the TouchHandler view of it.
     */
    public OptionChainTableAdapter getController() {
        return activity.getCurrentChainView();
    }

    @Override
    public OptionChainPageTracker getChainData() {
        return activity.getChainData();
    }

    @Override
    public void onAuthCancelled() {
        activity.onAuthCancelled();
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void setCompactMode(boolean isCompact) {
        activity.setCompactMode(isCompact);
    }

    @Override
    public void onRefreshRequested() {
        activity.onRefreshRequested();
    }

    @Override
    public boolean isStrategyBuilderOn() {
        return activity.isStrategyBuilderOn();
    }

    @Override
    public void hideComboOptions() {
        activity.hideComboOptions();
    }

    @Override
    public void showStrategyBuilder() {
        activity.showStrategyBuilder();
    }

    @Override
    public void closeStrategyBuilder() {
        activity.closeStrategyBuilder();
    }

    @Override
    public void showComboOptions() {
        activity.showComboOptions();
    }

    @Override
    public void setSelectedExpiry(String expiry) {
        activity.setSelectedExpiry(expiry);
    }

    @Override
    public void populateChains(StringVector calls, StringVector puts, StringVector ids, StringVector exchanges) {
        activity.populateChains(calls, puts, ids, exchanges);
    }

    @Override
    public void setDirectedExchangeSpinner(StringVector exchanges) {
        activity.setDirectedExchangeSpinner(exchanges);
    }

    @Override
    public boolean changeExchange(String exchange) {
        return activity.changeExchange(exchange);
    }

    @Override
    public void refreshPages() {
        activity.refreshPages();
    }

    @Override
    public void refreshCurrentChain() {
        // The chain view is looked up once and checked for null, so a refresh request while no
        // chain view is shown is ignored instead of throwing.
        OptionChainTableAdapter chainView = activity.getCurrentChainView();
        if (chainView != null) {
            chainView.refresh();
        }
    }

    @Override
    public StateListener getStateListener() {
        return activity.getStateListener();
    }

    /**
     * The price panel the host exposes is the activity's detail panel, typed only as a
     * StateListener.
     */
    @Override
    public StateListener getPricePanel() {
        return activity.detailPanel();
    }

    @Override
    public ComboPresenter getPresenter() {
        return activity.getPresenter();
    }

    @Override
    public View findViewById(int id) {
        return activity.findViewById(id);
    }

    @Override
    public void onDestroyLogic2() {
        activity.onDestroyLogic2();
    }

    /**
     * This maps to Activity.runOnUiThread. That call runs the runnable at once when already on the
     * UI thread, and otherwise posts it to the UI thread's queue.
     */
    @Override
    public void runOnUi(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    @Override
    public void applyChainFilter(OptionChainPage page, List<String> exchanges) {
        activity.applyChainFilter(page, exchanges);
    }

    @Override
    public boolean onSelectionChanged(OptionChainLegData selected, Right right, String columnId, boolean replayOptionChain) {
        return activity.onSelectionChanged(selected, right, columnId, replayOptionChain);
    }

    @Override
    public SwipePageFlipper getSwiper() {
        return activity.getSwiper();
    }

    @Override
    public void clearSelection() {
        activity.clearSelection();
    }

    @Override
    public void hideBuilderPanels() {
        activity.hideBuilderPanels();
    }

    @Override
    public void openChainSettings(String tag) {
        activity.openChainSettings(tag);
    }
}
