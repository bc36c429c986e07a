/*
 * Transparent order entry screen for a buy or a sell order. setUpViews builds the editor from the
 * intent, picks colours from the side, resolves the presenter and binds the editor to it, and then
 * styles the toolbar and tabs. changedByUser records user edits that the editor reports through
 * setBusy, and it is kept across instance state. The menu has a Confirm checkbox that toggles the
 * editor's flipped flag. openOrders opens the live orders screen, choosing its extras by the
 * read-only queue flag.
 */
package atws.activity.booktrader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.view.View;

import atws.app.AppRegistry;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderHost;
import atws.shared.activity.booktrader.BookTraderPanel;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.ordertype.OrderTab;
import atws.shared.util.ViewUtils;

import contract.SecType;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

public class BookTraderOrderEntryActivity extends BookTraderBaseActivity<BookTraderOrderEntryPresenter> implements BookTraderHost, MenuItemsProvider {

    private int backgroundColor;
    private int accentColor;
    private BookTraderOrderEntryPresenter state;
    /**
     * Set to true through setBusy each time the editor reports a user edit; saved and restored
     * under "changed_by_user".
     */
    private boolean changedByUser = false;
    private BookTraderPanel editor;
    /**
     * Strongest colour of the side, used for the selected tab indicator.
     */
    private int indicatorColor;

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_book_trader_order_entry;
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.BookTraderOrderEntryKey;
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        // Resolved once and cached. If no presenter was kept for the window, building one reads
        // the editor, so editor must already be set.
        if (state == null) {
            state = getWindowComponent();
            if (state == null) {
                // The editor's tool id fills the presenter's tif parameter.
                state = new BookTraderOrderEntryPresenter(SecType.fromCode(editor.getSecType()), editor.getConidExchange(), editor.getToolId(), editor.getOrderSide(), getActivityState());
            }
        }
        return state;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = editor.createDialog(id);
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void setUpViews(Bundle savedState) {
        setContentView(R.layout.booktrader_order_editor);

        // Has to come first, because getSide and getDefaultState both read the editor.
        editor = new BookTraderOrderEntryEditor(this, getIntent());

        // 'B' marks the buy side
        boolean isBuySide = getSide() == 'B';
        backgroundColor = ViewUtils.resolveColor(BookTraderOrderEntryActivity.this, isBuySide ? R.attr.buy_blue_10 : R.attr.negative_red_10);
        accentColor = ViewUtils.resolveColor(BookTraderOrderEntryActivity.this, isBuySide ? R.attr.buy_blue_60 : R.attr.negative_red_60);
        indicatorColor = ViewUtils.resolveColor(BookTraderOrderEntryActivity.this, isBuySide ? R.attr.buy_blue_100 : R.attr.negative_red_100);

        // Called for its side effect of filling the state field, which bind uses on the next line.
        getDefaultState();

        editor.bind(state);

        TabLayout tabs = (TabLayout) this.findViewById(R.id.tabs);

        // Gives the same result as isBuySide, because both come from the editor's order side.
        boolean isBuy = editor.getOrderSide() == 'B';
        getToolbar().setTitleText(isBuy ? (ResourceLookup.getString(R.string.BUY) + " " + ResourceLookup.getString(R.string.ORDER)) :
                (ResourceLookup.getString(R.string.SELL) + " " + ResourceLookup.getString(R.string.ORDER)));
        getToolbar().setBackgroundColor(backgroundColor);
        tabs.setBackgroundColor(backgroundColor);

        tabs.setSelectedTabIndicatorColor(indicatorColor);
        int textColor = ViewUtils.resolveColor(getActivity(), R.attr.primary_text);
        // Selected and unselected tabs get the same text colour.
        tabs.setTabTextColors(textColor, textColor);

        setStatusBarColorCompat(accentColor);

        getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.findViewById(R.id.button_orders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrders();
            }
        });
    }

    @Override
    public void onRequestPending(int index) {
        editor.applyOrderType(index);
    }

    public void openOrders() {
        Class clazz = ComponentLocator.getScreenRouter().getLiveOrdersClass();
        Intent intent = new Intent(this, (Class<?>) clazz);
        // With the queue flag set, the orders tab and the contract details are passed on;
        // otherwise only the symbol is.
        if (TradingControl.getInstance().getReadOnlyState().getQueue()) {
            intent.putExtra("atws.activity.orderstrades.destination.tab", OrderTab.ORDERS.getCode());
            intent.putExtra("atws.contractdetails.data", (Parcelable) getIntent().getParcelableExtra("atws.contractdetails.data"));
        } else {
            intent.putExtra("atws.activity.symbol", getIntent().getStringExtra("atws.activity.symbol"));
        }
        // Both branches also pass the contract and mark the launch as not coming from the nav
        // menu.
        intent.putExtra("atws.activity.conidExchange", getIntent().getStringExtra("atws.activity.conidExchange"));
        intent.putExtra("from_nav_menu", false);
        startActivity(intent);
    }

    @Override
    protected void recycleRootIfNeeded() {
        super.recycleRootIfNeeded();
        // The editor is null if recycling happens before setUpViews has run.
        if (editor != null) {
            editor.onDestroy();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        // Defaults to false when the key was never saved.
        changedByUser = savedState.getBoolean("changed_by_user", false);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // Writes the editor's current values into the presenter before the instance state is
        // saved.
        editor.refreshPrices();

        outState.putBoolean("changed_by_user", changedByUser);

        super.onSaveState(outState);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View getRootView() {
        // This host gives no root view.
        return null;
    }

    @Override
    public int getIndex() {
        return accentColor;
    }

    public char getSide() {
        return editor.getOrderSide();
    }

    /**
     * Returns nothing despite its name; it flushes the editor's values into the presenter, and the
     * presenter calls it while detaching.
     */
    public void getProcessor() {
        editor.refreshPrices();
    }

    @Override
    public void setBusy(boolean value) {
        // Any value is stored, but the editor only ever passes true.
        changedByUser = value;
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        List<PageConfigMenuItem<? extends Object>> items = new ArrayList<>();
        Runnable confirmTask = new Runnable() {
            @Override
            public void run() {
                editor.toggleFlipped();
            }
        };
        // The checkbox starts at the editor's flipped flag, and ticking it runs confirmTask, which
        // toggles that flag.
        PageConfigMenuItem<Boolean> confirm = new PageConfigMenuItem<>(ResourceLookup.getString(R.string.CONFIRM), PageConfigMenuItem.MenuItemType.CHECK_BOX, confirmTask, editor.isFlipped(), "Confirm");
        items.add(confirm);
        // The placeholder items for this security type are added after Confirm, so Confirm stays
        // first.
        ActivityUtils.addPlaceholderItems(this, editor.getSecType(), items);

        return items;
    }
}
