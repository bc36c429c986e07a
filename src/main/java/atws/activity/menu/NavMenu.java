/*
 * Drawer-backed navigation menu bound to one activity. Selecting an item that opens an activity
 * first closes the drawer, and when the activity implements PendingActionHost, the launch is
 * deferred through runWhenReady. A launch is skipped when canLaunch says the target already shows;
 * otherwise the back stack is collapsed to NavMenuBlankActivity and the intent is started from the
 * collapse callback. Static helpers handle the back key, which closes a drawer first or else
 * toggles the menu, and resolve which menu intent belongs to a given activity class.
 */
package atws.activity.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import app.LogUtils;

import atws.activity.base.ActionTargetProvider;
import atws.activity.base.ActivityDialogController;
import atws.activity.base.CollapseManager;
import atws.activity.base.FlagAware;
import atws.activity.base.MarkerInterface;
import atws.activity.base.MultiFragmentActivity;
import atws.activity.liveorders.LiveOrdersActivity;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.navmenu.NavMenuDrawer;
import atws.activity.news.NewsAndVideoActivity;
import atws.activity.news.NewsListActivity;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.shared.activity.base.ActivityBinder;
import atws.shared.activity.base.GatedRefreshable;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.PipHelper;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NavMenu extends NavMenuBuilder {

    private final AppCompatActivity activity;
    private final NavMenuDrawer navMenuHost;

    public NavMenu(final NavMenuDrawer navMenuHost, AppCompatActivity activity, final NavigationView navigationView) {
        super(activity, navigationView);
        this.activity = activity;
        this.navMenuHost = navMenuHost;
    }

    /**
     * Items that do not open an activity are handled at once without closing the drawer.
     */
    @Override
    protected void onNavItemSelected(final MenuItem item) {
        if (getItems().get(item.getItemId()).getType().opensActivity()) {
            // Stops the drawer from saving its open state, so a recreated screen does not reopen
            // the drawer.
            navMenuHost.getDrawerLayout().setSaveEnabled(false);
            navMenuHost.closeDrawer();
            if (activity instanceof PendingActionHost) {
                ((PendingActionHost) activity).runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        NavMenu.super.onNavItemSelected(item);
                    }
                });
                return;
            }
        }
        super.onNavItemSelected(item);
    }

    /**
     * Same close-then-defer order as onNavItemSelected, applied to intents launched directly.
     */
    @Override
    public void launchIntent(final Intent intent) {
        navMenuHost.getDrawerLayout().setSaveEnabled(false);
        navMenuHost.closeDrawer();
        if (activity instanceof PendingActionHost) {
            ((PendingActionHost) activity).runWhenReady(new Runnable() {
                @Override
                public void run() {
                    launchIntentDirectly(intent);
                }
            });
        } else {
            launchIntentDirectly(intent);
        }
    }

    @Override
    protected void launchIntentDirectly(Intent intent) {
        // canLaunch is true when the current activity already shows this target, so the launch
        // only happens when it returns false.
        if (!canLaunch(ActivityDialogController.getCurrentActivity(), intent)) {
            LogUtils.logValue("Nav Menu " + intent.getComponent().getClassName() + " clicked " + intent, true);
            launchWithCollapse(activity, intent);
        } else {
            LogUtils.logValue(intent.getComponent().getClassName() + " click ignored due to already opened", true);
        }
    }

    @Override
    protected void showFragment(Class<? extends Fragment> target) {
        MultiFragmentActivity.startRootFragment(activity, target);
    }

    /**
     * A no_collapse extra starts the activity on top of the current stack; otherwise the stack
     * collapses to the blank activity and the binder starts the intent once it is told an activity
     * became inactive.
     */
    public static void launchWithCollapse(final Activity activity, final Intent intent) {

        if (intent.getStringExtra("no_collapse") != null) {//don't collapse
            activity.startActivity(intent);
            return;
        }
        ActivityBinder binder = new ActivityBinder() {
            @Override
            public void setActive(Activity a, boolean active) {
                if (!active) {
                    if (a != null)
                        a.startActivity(intent);
                }
            }

            @Override
            public boolean isBound(Activity a) {
                // An activity that already shows the target counts as bound.
                return canLaunch(a, intent);
            }
        };
        CollapseManager.getInstance().collapseToWithCallback(
                activity, NavMenuBlankActivity.class, binder);
    }

    /**
     * True only when the activity matches the intent's class, is not an orders view in filtered or
     * single-order mode, and has no wheel-mode mismatch; any of these exceptions forces a fresh
     * launch.
     */
    public static boolean canLaunch(Activity activity, Intent intent) {

        return CollapseManager.isActivityNamed(activity, intent.getComponent().getClassName()) && !isOrdersOpen(activity) && !isWheelMismatch(activity, intent);
    }

    public static boolean isOrdersOpen(Activity activity) {
        return activity instanceof OrdersTradesActivity ? ((OrdersTradesActivity) activity).hasIntentFilter() : (activity instanceof LiveOrdersActivity ? ((LiveOrdersActivity) activity).isSingleOrderMode() : false);
    }

    /**
     * wheel contract pages navigation
     */
    private static boolean isWheelMismatch(Activity activity, Intent intent) {
        // XOR of the two wheel flags: for example, a current contract page without WHEEL_EXTRA and
        // a new intent carrying it gives true, so the page is relaunched.
        return (activity instanceof QueryContractActivity
                && (getExtraString(activity.getIntent().getExtras(), "WHEEL_EXTRA") != null) ^ "WHEEL_EXTRA".equals(getExtraString(intent.getExtras(), "WHEEL_EXTRA")));
    }

    private static String getExtraString(Bundle extras, String key) {
        return extras != null ? extras.getString(key) : null;
    }

    /**
     * menu aware navigation processing of back button
     */
    public static boolean onBackPressed(int keyCode, Activity activity, NavMenuDrawer navMenuHost) {
        // closing menu should have top priority
        boolean intercepted;
        // Returns true when the key was handled here; a null host skips the drawer checks.
        if (navMenuHost != null && navMenuHost.getDrawerLayout().isDrawerVisible(Gravity.LEFT)) {
            navMenuHost.getDrawerLayout().closeDrawer(Gravity.LEFT);
            intercepted = true;
        } else if (navMenuHost != null && navMenuHost.getDrawerLayout().isDrawerVisible(Gravity.RIGHT)) {
            navMenuHost.getDrawerLayout().closeDrawer(Gravity.RIGHT);
            intercepted = true;
        } else {
            // With no drawer open, only the back key on a loaded page with no active action target
            // tries to open the menu.
            intercepted = keyCode == KeyEvent.KEYCODE_BACK && isPageReady(activity) && (activity instanceof ActionTargetProvider ? !((ActionTargetProvider) activity).getAction().isActive() : true) &&
                    openMenuIfAllowed(activity, navMenuHost);
        }
        return intercepted;
    }

    public static boolean openMenuIfAllowed(Activity activity, NavMenuDrawer navMenuHost) {
        boolean intercepted;
        // Activities that are not GatedRefreshable are always treated as clickable.
        boolean clickable = (activity instanceof GatedRefreshable) ? ((GatedRefreshable) activity).isEnabled() : true;
        if (clickable && AppPreferences.instance.isShowMenuBack()) {
            if (navMenuHost != null) {
                navMenuHost.toggleDrawer();
            }
            // Reports the key as handled even when the host is null and nothing toggles.
            intercepted = true;
        } else {
            // When the menu is not allowed, dialog 98 is shown and the key is reported as
            // unhandled.
            activity.showDialog(98);
            intercepted = false;
        }
        return intercepted;
    }

    public static boolean isPageReady(Object activity) {
        // A page counts as ready when it carries MarkerInterface and, if it is FlagAware, has
        // finished loading.
        return activity instanceof MarkerInterface && (activity instanceof FlagAware ? ((FlagAware) activity).isLoaded() : true);
    }

    /**
     * given class returns the nav menu intent of that class,
     * portfolio and news classes get a fallback, anything else falls back to quotes
     */
    public static Intent getLastActiveIntent(AppCompatActivity activity, Class target) {
        final String clazz = target.getName();
        // A throwaway drawer and a NavMenu with a null host are built only to read the menu items;
        // none of the drawer methods are called on it.
        View view = activity.getLayoutInflater().inflate(R.layout.drawer_layout, null);
        DrawerLayout mDrawerLayout = (DrawerLayout) view;
        NavigationView navigationView = (NavigationView) mDrawerLayout.findViewById(R.id.nav_menu_nav_view);
        NavMenu navMenu = new NavMenu(null, activity, navigationView);
        Intent lastActiveIntent = null;
        List<Intent> suitableItems = new ArrayList<>();
        HashMap<Integer, NavItem> items = navMenu.getItems();
        for (int id : items.keySet()) {
            NavItem agg = items.get(id);
            if (agg.getType().opensActivity()) {
                Intent item = agg.getIntent();
                if (item != null && item.getComponent() != null) {
                    if (LogUtils.areEqual(item.getComponent().getClassName(), clazz)) {
                        suitableItems.add(item);
                    }
                }
            }
        }
        // Both no match and more than one match fall back, so only a single unambiguous item is
        // returned as is.
        if (suitableItems.size() == 0 || suitableItems.size() > 1) {
            String clazz2 = PartitionedPortfolioActivity.class.getName();
            String clazz3 = PortfolioActivity.class.getName();
            String clazz4 = NewsAndVideoActivity.class.getName();
            boolean userPartition = TradingControl.getInstance().getReadOnlyState().isPartitioned();
            if (LogUtils.areEqual(clazz, clazz2) || LogUtils.areEqual(clazz, clazz3)) {
                // Portfolio targets resolve to the partitioned or plain portfolio, depending on
                // whether the account is partitioned now, not on which class was asked for.
                lastActiveIntent = userPartition ? new Intent(activity, PartitionedPortfolioActivity.class) : new Intent(activity, PortfolioActivity.class);
            } else if (LogUtils.areEqual(clazz, clazz4)) {
                // News resolves to the news list when picture-in-picture is supported, and
                // otherwise to news and video; both carry the extra.
                lastActiveIntent = new Intent(activity, PipHelper.isPipSupported()? NewsListActivity.class : NewsAndVideoActivity.class);
                lastActiveIntent.putExtra("NEWS_AND_VIDEO_EXTRA", "NEWS_AND_VIDEO_EXTRA");
            } else {
                LogUtils.logVerbose("Problem with location of last active activity! Returning quotes. Found items: " + suitableItems);
                lastActiveIntent = new Intent(activity, QuotesActivity.class);
            }
        } else {
            lastActiveIntent = suitableItems.get(0);
        }

        LogUtils.logValue("Last activity intent: " + lastActiveIntent, true);
        return lastActiveIntent;
    }
}
