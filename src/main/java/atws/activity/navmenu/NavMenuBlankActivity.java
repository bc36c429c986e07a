/*
 * Blank host screen under the navigation menu that forwards to the real start screen. On a fresh
 * create, launchInitialActivity picks the first screen from the session type. allowedToShow later
 * sends the user to quotes if the screen comes back while the collapse manager is not collapsing,
 * except on the call right after that first launch. While resumed, a trouble-report area appears
 * after one second and is hidden again on pause. onLogUpload sends an automated error report, and
 * static helpers let other screens restart this one or route to the initial screen.
 */
package atws.activity.navmenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import app.LogUtils;

import atws.activity.alerts.AlertsListActivity;
import atws.activity.base.BaseActivity;
import atws.activity.base.CollapseManager;
import atws.activity.base.DataProvider;
import atws.activity.base.MarkerInterface;
import atws.activity.links.LinksListActivity;
import atws.activity.menu.NavMenu;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.pdf.PdfActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.app.R;
import atws.app.SessionClient;
import atws.helper.ActivityUtils;
import atws.helper.RootActivityHolder;
import atws.shared.activity.base.Marker;
import atws.shared.app.LogoutManager;
import atws.shared.bulletin.BulletinPopupBlocker;
import atws.shared.errorreport.ErrorReportUploader;
import atws.shared.fyi.FyiListLogic;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.ViewUtils;

import pricing.LogoutReason;
import pricing.TradingControl;

public class NavMenuBlankActivity extends BaseActivity implements MarkerInterface, DataProvider, Marker, BulletinPopupBlocker {

    private Handler m_handler;
    /**
     * Container for the trouble report, hidden on resume and pause and shown by
     * showTroubleAreaRunnable.
     */
    private View m_troubleReportView;
    /**
     * Set on the fresh create that already launched the initial screen, so the next allowedToShow
     * does not redirect.
     */
    private boolean m_initialLaunch;
    /**
     * Collapse state captured by checkAllowedToShow(true). Null means nothing was captured and the
     * live state is read instead.
     */
    private Boolean m_savedCollapsedState;

    /**
     * With save, snapshots the collapse state for the next allowedToShow. Either way it returns
     * the base class check, not this class's override.
     */
    @Override
    protected boolean checkAllowedToShow(boolean save) {
        if (save) {
            m_savedCollapsedState = CollapseManager.getInstance().isCollapsing();
        }
        return super.allowedToShow();
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.nav_menu_blank_activity);
        m_handler = new Handler();

        m_troubleReportView = findViewById(R.id.trouble_report_container);

        // Only a fresh create routes onward; a recreated activity with saved state does not launch
        // the initial screen again.
        if (savedInstanceState == null) {
            launchInitialActivity(this);
            m_initialLaunch = true;
        }

    }

    /**
     * Opens QuotesActivity when not collapsing and this is not the call right after the initial
     * launch. The collapse value is the snapshot if one was taken, else the live state. Both flags
     * are then reset, so each is used once. Example: snapshot false with m_initialLaunch false
     * opens quotes; snapshot true opens nothing.
     */
    @Override
    protected boolean allowedToShow() {
        if (((m_savedCollapsedState != null && !m_savedCollapsedState) || (m_savedCollapsedState == null && !CollapseManager.getInstance().isCollapsing())) && !m_initialLaunch) {
            startActivity(new Intent(this, QuotesActivity.class));
            LogUtils.logFailure("restoring NavMenuBlankActivity when not collapsing - open QuotesActivity");
        }
        m_savedCollapsedState = null;
        m_initialLaunch = false;
        return super.allowedToShow();
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
        hideTroubleArea();
        // The area appears only if the screen stays resumed for 1000 ms. hideTroubleArea first
        // removes any earlier post, so at most one is queued.
        m_handler.postDelayed(showTroubleAreaRunnable, 1000);
    }

    private void hideTroubleArea() {
        // Guarded so the method does nothing for a handler or view that is not yet set.
        if (m_handler != null) {
            m_handler.removeCallbacks(showTroubleAreaRunnable);
        }
        if (m_troubleReportView != null) {
            m_troubleReportView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideTroubleArea();
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    /**
     * Builds the navigation menu screen anew (e.g. after the menu content changed): the given one
     * is finished and a fresh one, which routes to the initial screen again, takes its place.
     */
    public static void restart(AppCompatActivity activity) {
        Intent intent = new Intent(activity, NavMenuBlankActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.finish();
        activity.startActivity(intent);
    }

    public static void launchInitialActivity(AppCompatActivity activity) {
        // Session types are checked in a fixed order and the first match wins: A opens the
        // portfolio, B quotes, D the scanners list, F research links, E the alerts list, G the PDF
        // viewer.
        SessionClient pref = SessionClient.configureLoginMonitor();
        if (pref.isSessionTypeA()) {
            NavMenuBlankActivity.startPortfolio(activity);
        } else if (pref.isSessionTypeB()) {
            NavMenuBlankActivity.refreshNavMenu(activity);
        } else if (pref.isSessionTypeD()) {
            NavMenuBlankActivity.isSearchAllowed(activity);
        } else if (pref.isSessionTypeF()) {
            NavMenuBlankActivity.startResearchLinks(activity);
        } else if (pref.isSessionTypeE()) {
            NavMenuBlankActivity.startAlerts(activity);
        } else if (pref.isSessionTypeG()) {
            NavMenuBlankActivity.startPdfViewer(activity);
        } else if (pref.isSessionActive()) {
            Intent intent = FyiListLogic.createFyiIntent(activity);
            if (intent == null) {
                PersistentSettings hostState = UserPersistentStorage.getStorage();
                Class<?> restoreClass = hostState == null ? QuotesActivity.class : hostState.getStartupClass();
                LogUtils.logMessage("Restoring last activity:" + hostState + " " + restoreClass);
                intent = NavMenu.getLastActiveIntent(activity, restoreClass == null ? QuotesActivity.class : restoreClass);
            }
            // Both extras are added whichever branch produced the intent.
            intent.putExtra("atws.check.feature.intro", true);
            intent.putExtra("from_nav_menu", true);
            activity.startActivity(intent);
        } else {
            // No session type matched and no session is active, so the user is logged out.
            LogUtils.logVerbose("Nav blank can not define initial activity. Login cancelled already! Logging out...");
            LogoutManager.logout(LogoutReason.regularLogout);
        }
    }

    private static void refreshNavMenu(Activity activity) {
        activity.startActivity(new Intent(activity, QuotesActivity.class));
    }

    private static void isSearchAllowed(Activity activity) {
        activity.startActivity(new Intent(activity, ScannersListActivity.class));
    }

    private static void startResearchLinks(Activity activity) {
        Bundle bundle = new Bundle();
        // The links screen receives its type through this bundle key.
        bundle.putString("atws.activity.links.linksType", "Research");
        activity.startActivity(ActivityUtils.createIntentWithBundle(activity, LinksListActivity.class, bundle));
    }

    private static void startAlerts(Activity activity) {
        activity.startActivity(new Intent(activity, AlertsListActivity.class));
    }

    private static void startPdfViewer(Activity activity) {
        activity.startActivity(new Intent(activity, PdfActivity.class));
    }

    private static void startPortfolio(Activity activity) {
        // Partitioned accounts get the partitioned portfolio screen; all others get the plain one.
        Class<?> portfolioClass = TradingControl.getInstance().getReadOnlyState().isPartitioned() ? PartitionedPortfolioActivity.class : PortfolioActivity.class;
        Intent intent = new Intent(activity, portfolioClass);
        intent.putExtra("atws.check.feature.intro", true);
        activity.startActivity(intent);
    }

    /**
     * Sends an automated report with null as the second argument; m_logUploadAction is the
     * callback and shows a dialog.
     */
    public void onLogUpload(View view) {
        ErrorReportUploader.sendAutomatedReport(this, null, m_logUploadAction);
    }

    private final Runnable m_logUploadAction = new Runnable() {
        @Override
        public void run() {
            Dialog dialog = ViewUtils.createDialog(NavMenuBlankActivity.this);
            dialog.show();
        }
    };


    @Override
    public RootActivityHolder<NavMenuBlankActivity> getDataSource() {
        // A new holder is created on each call.
        return new RootActivityHolder<NavMenuBlankActivity>(NavMenuBlankActivity.class);
    }

    private Runnable showTroubleAreaRunnable = new Runnable() {
        @Override
        public void run() {
            m_troubleReportView.setVisibility(View.VISIBLE);
            LogUtils.logFailure("Trouble Aarea shown on NAV Blank !");
        }
    };

}
