/*
 * Hosts the watchlist synchronization screen and hands almost all of its work to a
 * WatchlistSyncPanel. The activity supplies the layout and back navigation, then passes lifecycle
 * events (restore, pause, resume, save, post-create and dialog creation) on to the panel. Each
 * WatchlistExportView callback from the export process goes straight to the panel's matching
 * method. The panel is created in onCreateGuarded, so every other override depends on that method
 * having run first. When the panel reports a finished sync, the current quotes subscription, if
 * one exists, refreshes its rows.
 */
package atws.activity.storage;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.activity.quotes.QuotesSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.watchlistsync.WatchlistExportView;
import atws.shared.activity.watchlistsync.WatchlistSyncPanel;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.WatchlistPersistentItem;

import java.util.Vector;

/**
 * Watchlist synchronization activity.
 */
public class WatchlistSyncActivity extends BaseActivity implements WatchlistExportView {

    /**
     * Created in onCreateGuarded. Every lifecycle and export callback below uses it without a null
     * check.
     */
    private WatchlistSyncPanel delegate;

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.watchlist_sync);

        getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The anonymous subclass ties sync completion to the quotes component: it fetches the
        // current subscription and, only when one exists, casts it to QuotesSubscription and
        // refreshes its rows.
        delegate = new WatchlistSyncPanel() {
            @Override
            protected void onSyncComplete() {
                BaseSubscription qSubscription = ComponentLocator.quotes().currentSubscription();
                LogUtils.logMessage("refreshWatchlistView()  qSubscription=" + qSubscription);
                if (qSubscription != null) {
                    ((QuotesSubscription)qSubscription).refreshRows();
                }
            }
        };
        // The panel gets the decor view as its root, so it finds its widgets in the window content
        // set by setContentView above, which must run first.
        delegate.initialize(this, getWindow().getDecorView(), savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        delegate.restoreState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        delegate.onPause();
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();

        delegate.onResume();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        delegate.saveState(outState);
    }

    /**
     * The panel gets the first chance to build the dialog for an id. A null result means the panel
     * does not build that id, and the base activity builds it instead.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = delegate.onCreateDialog(id);

        if (d == null) {
            d = super.onCreateDialog(id);
        }

        return d;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The panel is started here, after onRestoreInstanceState has already passed it any
        // restored state, using the same bundle it was initialized with.
        delegate.onStart(savedInstanceState);
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * When the export finishes, the panel re-evaluates its buttons.
     */
    @Override
    public void onFinished() {
        delegate.updateButtons();
    }

    @Override
    public boolean isImportLimitExceeded() {
        // True when the panel's import limit is exceeded.
        return delegate.checkImportLimit();
    }

    @Override
    public void showProgress(int progress) {
        delegate.setProgress(progress);
    }

    @Override
    public void setSuccess(boolean success) {
        delegate.onDownloadFinished(success);
    }

    /**
     * A missing remote file leads to the panel's upgrade prompt rather than to an error path.
     */
    @Override
    public void onNoRemoteFile() {
        delegate.showUpgradePrompt();
    }

    @Override
    public void onWatchlistsReceived(Vector<WatchlistPersistentItem> items, boolean success) {
        delegate.showWatchlists(items, success);
    }
}
