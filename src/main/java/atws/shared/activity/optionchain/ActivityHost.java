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

    View findView(int viewId);

    void setColumns(StringVector data);

    void setTableColumns(StringVector isCallFields, StringVector strikeFields, StringVector fullStrikeFields, StringVector isPutFields);

    void loadPage(OptionChainPage page, List<String> fields);

    void runOnUi(Runnable r);

    void showMessage(String info);

    void setBusy(boolean busy);

    /**
     * force is passed as given to the implementation.
     */
    boolean addLeg(OptionChainLegData row, Right right, String expiry, boolean force);

    void resetView();

    boolean isExchangeSupported(String exchange);

    void close();

    void setExpiry(String expiry);

    boolean isActive();

    void showProgress();

    void hideProgress();

    void onRefresh();

    void onNewSymbol();

    void refreshLegs();

    void refreshTable();

    StateListener getPrimaryHolder();

    StateListener getSecondaryHolder();

    ComboPresenter getPresenter();

    void clearPresenter();

    SwipePageFlipper getFlipper();

    OptionChainPageTracker getPageTracker();

    void onDetach();

    void resetAll();

    TouchHandler getTouchHandler();
}
