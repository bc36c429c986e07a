/*
 * Transparent activity for changing an existing order's price. setUpViews builds the modify view
 * from the intent, reuses the presenter kept for the window or creates one keyed by the view's
 * contract, colours the toolbar and status bar for the order side, and then hands the presenter to
 * the view. Saving state and creating dialogs go to the view first. A request let through by
 * setIndex submits the order.
 */
package atws.activity.booktrader;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderModifyView;
import atws.shared.activity.booktrader.RowHost;
import atws.shared.util.ViewUtils;

public class BookTraderModifyOrderActivity extends BookTraderBaseActivity<BookTraderModifyOrderPresenter> implements RowHost {

    /**
     * Light colour of the side, used for the toolbar.
     */
    private int backgroundColor;
    /**
     * Strong colour of the side, used for the status bar and returned as the row index.
     */
    private int accentColor;
    private BookTraderModifyOrderPresenter state;
    private BookTraderModifyView orderHelper;

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.BookTraderModifyKey;
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        return state;
    }

    @Override
    public void onRequestPending(int index) {
        // Runs at most once per pending request, because BookTraderBaseActivity drops repeated
        // setIndex calls until clearRequest.
        orderHelper.submit();
    }

    @Override
    public int getIndex() {
        // The RowHost index returned here is the accent colour.
        return accentColor;
    }

    @Override
    protected void setUpViews(Bundle savedState) {
        setContentView(R.layout.booktrader_modify_order);

        getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        orderHelper = new BookTraderModifyView(this, getWindow().getDecorView(), getIntent());

        state = getWindowComponent();
        if (state == null) {
            // The view's conidExchange is passed as the presenter's reqId argument.
            state = new BookTraderModifyOrderPresenter(orderHelper.getConidExchange(), getActivityState());
        }
        // 'B' marks the buy side
        backgroundColor = ViewUtils.resolveColor(BookTraderModifyOrderActivity.this, orderHelper.getSide() == 'B' ? R.attr.buy_blue_10 : R.attr.negative_red_10);
        // The same side test as on the line above; any side other than 'B' gets the red colours.
        accentColor = ViewUtils.resolveColor(BookTraderModifyOrderActivity.this, orderHelper.getSide() == 'B' ? R.attr.buy_blue_60 : R.attr.negative_red_60);

        getToolbar().setBackgroundColor(backgroundColor);
        setStatusBarColorCompat(accentColor);

        // Runs last, after the presenter is known and the colours are set.
        orderHelper.init(state);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        orderHelper.onSave(outState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = orderHelper.onCreateDialog(id);
        // Falls back to the base class only when the view gives no dialog for this id.
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public View getRootView() {
        return getWindow().getDecorView();
    }
}
