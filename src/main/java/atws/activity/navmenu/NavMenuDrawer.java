/*
 * Wraps an activity's content in a DrawerLayout with a navigation view on the left, and builds
 * that view's header and footer. The constructors differ only in how content enters the content
 * frame: inflated from a layout id, added as a view, or added with layout params. Each then runs
 * setupNavMenu. A drawer listener refreshes the menu through NavigationHolder on the first slide
 * after a close and updates the header on every state change. Header and footer buttons launch
 * screens through the menu or the activity and then close the drawer.
 */
package atws.activity.navmenu;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.LogUtils;
import app.allocation.Account;

import atws.activity.base.HotKeyManager;
import atws.activity.image.WelcomeActivity;
import atws.activity.links.AccountLinksActivity;
import atws.activity.login.FullAccessLoginActivity;
import atws.activity.menu.NavMenu;
import atws.activity.menu.NavMenuBuilder;
import atws.activity.menu.NavigationHolder;
import atws.app.R;
import atws.app.SessionClient;
import atws.helper.ActivityUtils;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;

import pricing.TradingControl;

public class NavMenuDrawer {

    /**
     * Created in setupNavMenu after the drawer listener is added; the listener reads it only when
     * a slide happens, after construction.
     */
    private NavigationHolder navMenuHelper;
    /**
     * Inflated without a parent, so nothing here attaches it to a window; getDrawerLayout exposes
     * it.
     */
    private DrawerLayout drawerLayout;
    private LinearLayout readOnlyButton;
    private TextView accountText;
    private TextView aliasText;
    private TextView simTradingSign;

    public NavMenuDrawer(int contentLayoutId, AppCompatActivity compatActivity) {
        inflateContentLayout(contentLayoutId, compatActivity);
    }

    public NavMenuDrawer(View view, AppCompatActivity compatActivity) {
        attachContentView(view, compatActivity);
    }

    public NavMenuDrawer(View view, AppCompatActivity compatActivity, ViewGroup.LayoutParams params) {
        attachContentViewWithParams(view, compatActivity, params);
    }

    /**
     * Subclasses override this. It is read during construction, before any subclass fields are
     * initialized.
     */
    protected int getLayoutResId() {
        return R.layout.drawer_layout;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    // "drawer_layout" resource has:
    // 1) a place where we can inflate our activity content layout "content_frame"
    // 2) a place where we can inflate our layout with navigation menu "nav_menu_nav_view"
    private void inflateContentLayout(int contentLayoutId, AppCompatActivity compatActivity) {
        LayoutInflater inflater = compatActivity.getLayoutInflater();
        drawerLayout = (DrawerLayout) inflater.inflate(getLayoutResId(), null);
        FrameLayout contentFrame = (FrameLayout) drawerLayout.findViewById(R.id.content_frame);
        // attachToRoot is true, so the content is added directly to the frame.
        inflater.inflate(contentLayoutId, contentFrame, true);
        setupNavMenu(compatActivity);
    }

    private void attachContentView(View contentView, AppCompatActivity compatActivity) {
        LayoutInflater inflater = compatActivity.getLayoutInflater();
        drawerLayout = (DrawerLayout) inflater.inflate(getLayoutResId(), null);
        FrameLayout contentFrame = (FrameLayout) drawerLayout.findViewById(R.id.content_frame);
        contentFrame.addView(contentView);
        setupNavMenu(compatActivity);
    }

    private void attachContentViewWithParams(View contentView, AppCompatActivity compatActivity, ViewGroup.LayoutParams params) {
        LayoutInflater inflater = compatActivity.getLayoutInflater();
        drawerLayout = (DrawerLayout) inflater.inflate(getLayoutResId(), null);
        FrameLayout contentFrame = (FrameLayout) drawerLayout.findViewById(R.id.content_frame);
        contentFrame.addView(contentView, params);
        setupNavMenu(compatActivity);
    }


    // The header layout is added as a header of the navigation view.
    // The footer layout is the action view of a disabled item in the footer menu group.
    private void setupNavMenu(AppCompatActivity compatActivity) {
        final NavigationView navView = (NavigationView) drawerLayout.findViewById(R.id.nav_menu_nav_view);
        final LayoutInflater inflater = compatActivity.getLayoutInflater();

        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.nav_menu_header, null, false);
        navView.addHeaderView(header);

        RelativeLayout footer = (RelativeLayout) inflater.inflate(R.layout.nav_menu_footer, null, false);
        // The footer sits in a footer_group menu item with id and order 0 and no title. Disabling
        // the item keeps it from acting as a selectable entry.
        MenuItem item = navView.getMenu().add(R.id.footer_group, 0, 0, null);
        item.setActionView(footer);
        item.setEnabled(false);

        // Refreshes the menu on the first slide after the drawer was closed and updates the header on state changes
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            // Starts true, so the very first slide also refreshes.
            boolean refreshPending = true;

            @Override
            public void onDrawerSlide(View drawerView, float mSlideOffset) {
                // Only the navigation view counts; sliding other drawers, such as the right one in
                // DoubleNavMenuDrawer, leaves the flag alone.
                if (drawerView.equals(navView)) {
                    if (refreshPending) {
                        navMenuHelper.refresh();
                        refreshPending = false;
                    }
                }
            }
            @Override
            public void onDrawerOpened(View drawerView) {
            }
            @Override
            public void onDrawerStateChanged(int newState) {
                // Runs on every state change, so account and read-only status are re-read each
                // time the drawer moves.
                updateHeaderInfo();
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerView.equals(navView)) {
                    refreshPending = true;
                }
            }
        });

        this.navMenuHelper = new NavigationHolder(compatActivity, navView) {
            @Override
            protected NavMenuBuilder createMenu(Activity activeActivity, NavigationView navigationView) {
                // Menus are built as NavMenu for this drawer and the given activity;
                // activeActivity is not used.
                return new NavMenu(NavMenuDrawer.this, compatActivity, navigationView);
            }
        };

        View servicesButton = header.findViewById(R.id.servicesButton);
        servicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = WelcomeActivity.createIntent(v.getContext(), false, true);
                // The no_collapse extra is passed as a string value.
                intent.putExtra("no_collapse", "true");
                navMenuHelper.getMenu().launchIntent(intent);
                // Opening services sets the IB Key navigation-menu preference to false.
                AppPreferences.instance.setIbKeyInNavmenu(false);
            }
        });

        View headerRight = header.findViewById(R.id.header_right);
        headerRight.setOnClickListener(new View.OnClickListener() {
            // Counts every click on this listener for its lifetime; it is never reset.
            private int clickCount;

            @Override
            public void onClick(View view) {
                LogUtils.logRecord("header right icon click. m_count=" + clickCount);
                // Every fifth click (5, 10, 15...) tries to enable hot keys. A failure sets the
                // shared ViewUtils flag, so later fifth clicks skip the attempt for the rest of
                // the process.
                if (++clickCount % 5 == 0) {
                    if (!ViewUtils.privateHotKeyDisabled) {
                        try {
                            HotKeyManager.enable(compatActivity);
                        } catch (Exception e) {
                            ViewUtils.privateHotKeyDisabled = true;
                            LogUtils.logError("PrivateHotKeyManager access error: " + e, e);
                        }
                    }
                }
            }
        });


        final TextView ibText = (TextView) header.findViewById(R.id.ib_text);
        final ImageView ibIcon = (ImageView) header.findViewById(R.id.ib_icon);
        // Release builds show the default client name, other builds a fixed label, each prefixed
        // with a space.
        ibText.setText(" " + (TradingControl.isReleaseBuild() ? TradingControl.getDefaultClientName() : "IBKR"));
        if (TradingControl.isReleaseBuild()) {
            // A custom logo replaces the icon only in release builds with a logo available;
            // otherwise the layout's icon stays.
            if (SessionClient.configureLoginMonitor().getLogo() != null) {
                ibIcon.setImageBitmap(SessionClient.configureLoginMonitor().getLogo());
            }
        }

        readOnlyButton = (LinearLayout) header.findViewById(R.id.read_only_button);
        readOnlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ActivityUtils.createIntentWithExtra(compatActivity, FullAccessLoginActivity.class, null, null);
                intent.putExtra("no_collapse", "true");
                navMenuHelper.getMenu().launchIntent(intent);
                // Turning off state saving means the drawer layout's state is not saved with the
                // activity.
                drawerLayout.setSaveEnabled(false);
                closeDrawer();
            }
        });

        accountText = (TextView) header.findViewById(R.id.acc_text);
        aliasText = (TextView) header.findViewById(R.id.alias_text);
        simTradingSign = (TextView) header.findViewById(R.id.sim_trading_sign);

        Button logOutBtn = (Button) footer.findViewById(R.id.logout_btn);
        logOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is requested through the activity's dialog id 3, then the drawer closes.
                compatActivity.showDialog(3);
                closeDrawer();
            }
        });

        Button manageBtn = (Button) footer.findViewById(R.id.manage_btn);
        // Users who cannot manage accounts never see the manage button.
        if (SessionClient.configureLoginMonitor().canManageAccounts()) {
            manageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    compatActivity.startActivity(new Intent(compatActivity, AccountLinksActivity.class));
                    closeDrawer();
                }
            });
        } else {
            manageBtn.setVisibility(View.GONE);
        }

    }

    /**
     * Refreshes the header from session and trading state. The read-only button shows only when
     * read-only access is available. The account text is empty when there is no account, and the
     * alias is always cleared and hidden. The login name, upper-cased, fills the sim-trading sign,
     * which is hidden when the name is empty. Example: login name "demo1" shows "DEMO1".
     */
    public void updateHeaderInfo() {
        SessionClient loginSubscription = SessionClient.configureLoginMonitor();
        if (loginSubscription.isReadOnlyAvailable()) {
            readOnlyButton.setVisibility(View.VISIBLE);
        } else {
            readOnlyButton.setVisibility(View.GONE);
        }
        Account acc = TradingControl.getInstance().getAccount();
        String accDisplayName = acc != null ? acc.getDisplayName() : "";
        accountText.setText(accDisplayName);
        aliasText.setText("");
        aliasText.setVisibility(View.GONE);

        final String loginName = TradingControl.getInstance().getLoginName();
        if (LogUtils.isEmpty(loginName)) {
            simTradingSign.setVisibility(View.GONE);
        } else {
            simTradingSign.setVisibility(View.VISIBLE);
            simTradingSign.setText(loginName.toUpperCase());
        }
    }

    /** True while either drawer of the menu is shown, even partly. */
    public boolean isMenuVisible() {
        return drawerLayout.isDrawerVisible(Gravity.LEFT) || drawerLayout.isDrawerVisible(Gravity.RIGHT);
    }

    /**
     * Only the left drawer is closed, and only if it is open; the right drawer is untouched.
     */
    public void closeDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Acts on the left drawer only.
     */
    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Refreshes at once, regardless of the listener's pending flag.
     */
    public void refreshNavMenu() {
        navMenuHelper.refresh();
    }
}
