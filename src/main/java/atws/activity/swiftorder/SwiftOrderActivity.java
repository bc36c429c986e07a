/*
 * Shows the swift order screen as a web-driven page and wires up the native buttons around it. On
 * creation it reads the symbol, security type and conid/exchange string from the launching intent,
 * builds a ComboContract from the conid/exchange string, and hooks up the orders, configure and
 * help buttons. The web content comes from a SwiftOrderFragment that receives the same intent
 * extras. The fragment's subscription reports the working quantity back through setWorkingQty,
 * which updates the orders button caption on the UI thread. The open orders screen and the preset
 * editor menu item both use the stored contract's full name.
 */
package atws.activity.swiftorder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import atws.activity.trades.TradingSettingsActivity;
import atws.activity.webdrv.WebDrivenActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.app2.ComponentLocator;
import atws.shared.ordertype.OrderTab;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import contract.ComboContract;

import java.util.ArrayList;
import java.util.List;

import pricing.TradingControl;

public class SwiftOrderActivity<T extends WebDrivenSubscription<?>> extends WebDrivenActivity<T> implements MenuItemsProvider {
    /**
     * Resolved once when the class loads, and shared as the base caption of the orders button.
     */
    private static final String ordersTitle = ResourceLookup.getString(R.string.OPEN_ORDERS);
    private String symbol;
    private String secType;
    /**
     * Built from the conidExchange extra. Its full name is what both the orders screen and the
     * preset editor receive.
     */
    private ComboContract conidExchangeInfo;

    private View ordersButton;
    private TextView ordersButtonText;


    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // Only non-tablet devices act on a force_landscape request, by calling
        // ActivityUtils.launch with code 6.
        if ("force_landscape".equals(getIntent().getExtras().getString("atws.contractdetails.misc"))) {
            if (!ViewUtils.isTablet(this)) {
                ActivityUtils.launch(this, 6);
            }
        }

        symbol = getIntent().getExtras().getString("atws.activity.symbol");
        secType = getIntent().getExtras().getString("atws.activity.secType");

        conidExchangeInfo = new ComboContract(getIntent().getExtras().getString("atws.activity.conidExchange"), false);

        ordersButton = findViewById(R.id.orders_btn);
        ordersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrders();
            }
        });
        // The caption view sits inside the button, so it is looked up from ordersButton rather
        // than from the whole window. setWorkingQty writes to it later.
        ordersButtonText = (TextView) ordersButton.findViewById(R.id.orders_btn_text);
        ordersButtonText.setText(ordersTitle);

        configureButton = findViewById(R.id.configure);
        configureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openConfigure();
            }
        });

        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This assumes the current fragment is a WebDrivenFragment, which holds while
                // createWebFragment is the only source of fragments.
                WebDrivenFragment fr = (WebDrivenFragment) getCurrentFragment();
                fr.sendToWebApp("{ \"action\": \"help\" }");
            }
        });
        // User storage may be null. When it exists, it records that the swift order screen was
        // shown.
        PersistentSettings pst = UserPersistentStorage.getStorage();
        if (pst != null) {
            pst.swiftOrderShown();
        }
    }

    /**
     * The navigation control closes this screen instead of opening a menu, which matches
     * hasNavMenu returning false.
     */
    @Override
    public void onNavMenuClick(View v) {
        finish();
    }

    @Override
    protected boolean hasNavMenu() {
        return false;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_swift;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected WebDrivenFragment createWebFragment() {
        SwiftOrderFragment<?> swiftOrderFragment = new SwiftOrderFragment<T>();
        Bundle extras = getIntent().getExtras();
        swiftOrderFragment.setArguments(extras);
        return swiftOrderFragment;
    }

    private void openOrders() {
        Intent intent = new Intent(this, ComponentLocator.activities().ordersActivity());
        // When an orders tab is in use, the target opens on the orders tab and receives the
        // contract details parcel. Otherwise it gets the symbol instead. Both paths pass the
        // contract's full name and mark the launch as not coming from the nav menu.
        if (TradingControl.getInstance().getReadOnlyState().usesOrdersTab()) {
            intent.putExtra("atws.activity.orderstrades.destination.tab", OrderTab.ORDERS.getCode());
            intent.putExtra("atws.contractdetails.data", (Parcelable) getIntent().getParcelableExtra("atws.contractdetails.data"));
        } else {
            intent.putExtra("atws.activity.symbol", symbol);
        }
        intent.putExtra("atws.activity.conidExchange", conidExchangeInfo.getFullName());
        intent.putExtra("from_nav_menu", false);
        startActivity(intent);
    }

    private View configureButton;

    /**
     * May be called from the subscription's thread, so the text change is posted to the UI thread.
     * Null or "0" shows the bare title. Any other value is appended: for example, "7" gives the
     * title followed by " (7)".
     */
    public void setWorkingQty(final String workingQty) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (workingQty == null || workingQty.equals("0")) {
                    ordersButtonText.setText(ordersTitle);
                } else {
                    ordersButtonText.setText(ordersTitle + " (" + workingQty + ")");
                }
            }
        });
    }

    private void openConfigure() {
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        // The list stays empty when presets are unsupported. Otherwise it holds one action item,
        // tagged EditPreset, that opens trading settings for this contract's full name.
        List<PageConfigMenuItem<? extends Object>> res = new ArrayList<PageConfigMenuItem<?>>();
        if (TradingControl.getInstance().getReadOnlyState().presetsSupported()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    TradingSettingsActivity.launchForExchange(SwiftOrderActivity.this, conidExchangeInfo.getFullName(), true, 0);
                }
            };
            final String caption = ResourceLookup.getString(R.string.EDIT_PRESET);
            PageConfigMenuItem<String> localItem = new PageConfigMenuItem<String>(caption, PageConfigMenuItem.MenuItemType.ACTION, r, null, "EditPreset");
            res.add(localItem);
        }
        return res;
    }
}
