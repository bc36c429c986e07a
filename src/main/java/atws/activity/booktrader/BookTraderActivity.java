/*
 * Hosts the price ladder screen and connects it to a retained controller and a ladder view.
 * setUpViews reuses the controller kept for the window, or builds one from the contract and
 * security type in the launching intent, and then builds the ladder view around the window's decor
 * view. The controller calls back into refresh and resetState when it binds or unbinds, and these
 * resume or pause the view's updates. The search button opens contract search after unbinding the
 * controller, and the IntentHost callbacks send row scrolling and order opening on to the view.
 */
package atws.activity.booktrader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderController;
import atws.shared.activity.booktrader.IntentHost;

import contract.SecType;
import pricing.TradingControl;

/**
 * Acts as the IntentHost for the ladder, so requests from the shared ladder code come back through
 * setResultCode, finishScreen and getHostActivity.
 */
public class BookTraderActivity extends BaseActivity<BookTraderActivityController> implements IntentHost {

    /**
     * Ladder view built in setUpViews and rebuilt with each new activity instance.
     */
    private BookTraderController view;
    /**
     * Either the controller kept for the window or a new one; in both cases it is the object that
     * getDefaultState returns.
     */
    private BookTraderActivityController controller;

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_booktrader;
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.BookTraderKey;
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }

    @Override
    protected void setUpViews(Bundle savedState) {
        this.setContentView(R.layout.booktrader_levels_new);

        getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView title = (TextView) getToolbar().getTitleView().findViewById(R.id.title);
        title.setText(getTitle());

        // A retained controller keeps its state manager, and with it its subscription tasks, when
        // the activity is recreated; a new one is built only when none was kept.
        controller = getWindowComponent();
        if (controller == null) {
            Intent intent = getIntent();
            // The contract and security type come only from the intent extras, and getStringExtra
            // yields null for any extra that is absent.
            controller = new BookTraderActivityController(getPresenterHost(), intent.getStringExtra("atws.activity.conidExchange"), intent.getStringExtra("atws.activity.secType"));
        }

        // Has to run after the controller is resolved, because the view is built with that
        // controller.
        view = new BookTraderController(this, getWindow().getDecorView(), getLayoutInflater(), controller);

        String name = TradingControl.getInstance().getLoginName();
        TextView watermark = (TextView) findViewById(R.id.watermark_text);
        // The watermark shows the login name in upper case, for example "jdoe" becomes "JDOE", and
        // is removed from the layout when the name is empty.
        if (LogUtils.isNotEmpty(name)) {
            watermark.setText(name.toUpperCase());
        } else {
            watermark.setVisibility(View.GONE);
        }
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        // Gives null until setUpViews has assigned the controller.
        return controller;
    }

    @Override
    protected View.OnClickListener createSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContractSearch();
            }
        };
    }

    private void openContractSearch() {
        Intent selectContract = new Intent(this, QueryContractActivity.class);
        // Passes these six security types as the search's secTypeFilter extra.
        selectContract.putExtra("atws.form.selectcontract.secTypeFilter", new String[]{SecType.INDEX.toString(), SecType.BAG.toString(), SecType.BOND.toString(), SecType.BILL.toString(), SecType.FIXED.toString(), SecType.FUND.toString()});
        selectContract.putExtra("atws.form.selectcontract.companySearchSecTypes", SecType.joinCodes(SecType.getSimpleTypes()));
        selectContract.putExtra("atws.form.selectcontract.inlineSearchMode", true);
        // Names this activity's class under the redirect_to extra of the search screen.
        selectContract.putExtra("atws.selectcontract.redirect_to", getClass().getName());
        // The controller is unbound before the search screen starts, so the ladder is unbound
        // while this screen is left.
        controller.unbindCurrent();
        startActivity(selectContract);
    }

    /**
     * Called when the controller is bound; it resumes view updates (binds the ladder to its model).
     */
    public void refresh() {
        view.resumeUpdates();
    }

    /**
     * Called when the controller is unbound; it pauses view updates (the ladder keeps its rows).
     */
    public void resetState() {
        view.pauseUpdates();
    }

    @Override
    public void setResultCode(int requestCode) {
        // The request code is taken as a row index and the ladder is scrolled to that row.
        view.scrollToRow(requestCode);
    }

    @Override
    public void finishScreen() {
        // The order screen is opened by the ladder view, not by this activity.
        view.openOrders();
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    /**
     * Returns the same key as getActivityState, and setUpViews uses it as the new controller's
     * subscription key.
     */
    public BaseSubscription.SubscriptionKey getPresenterHost() {
        return getActivityState();
    }

}
