/*
 * Shows the forecast's strategies as an expandable list, with a chart in the expanded row, and
 * lets the user reset back to the PDF start screen. The activity owns the list adapter and an
 * options menu. A PdfStrategiesPresenter, taken from getWindowComponent when one exists, holds the
 * selected strategy, the list-received flag and the dialogs. On resume the adapter rebuilds its
 * rows from the request manager's latest reply and restores the saved selection; on save, the
 * expanded row is written back to the presenter. The reset button asks the presenter for
 * confirmation, and a confirmed reset clears the contract and collapses to PdfActivity.
 */
package atws.activity.pdf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.LogUtils;

import atws.activity.base.BaseActivity;
import atws.activity.base.CollapseManager;
import atws.app.R;
import atws.app.SessionClient;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ModelReceiver;
import atws.shared.activity.base.WindowHeader;
import atws.shared.dialog.BackgroundActivityDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.BitmapHolder;
import atws.helper.ActivityUtils;
import pricing.TradingControl;

public class PdfStrategiesActivity extends BaseActivity<PdfStrategiesPresenter> implements ModelReceiver<BitmapHolder> {
    private PdfStrategiesAdapter adapter;
    private PdfOptionsMenu optionsMenu;

    @Override
    protected BaseSubscription getDefaultState() {
        return getPresenter();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // like the other forecast screens: no toolbar title, the WindowHeader below is the header
        disableWindowTitle();
        // Creates or fetches the presenter here so the presenter field is set before
        // resumeDelegate and the other callbacks read it directly.
        getPresenter();
        setContentView(ActivityUtils.inflateContent(this, R.layout.pdf_strategies, TradingControl.isTestBuild(), new View[0]));
        new WindowHeader(this);
        // The left header button closes the screen; the right one asks for reset confirmation
        // instead of resetting at once.
        Button leftBtn = (Button) findViewById(R.id.header_to_left_of_label);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Button rightBtn = (Button) findViewById(R.id.header_to_right_of_label);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestReset();
            }
        });
        // The loading indicator is the list's empty view while no rows are present;
        // hideLoadingIndicator hides it once the list has arrived or a reset is pending.
        ListView strategiesList = (ListView) findViewById(R.id.pdf_strategies_list);
        strategiesList.setOnItemClickListener(strategyClickListener);
        strategiesList.setDivider(null);

        View loadingIndicator = findViewById(R.id.loading);
        strategiesList.setEmptyView(loadingIndicator);
        optionsMenu = new PdfOptionsMenu(this, R.id.options);
    }

    @Override
    protected boolean allowedToShow() {
        // The activity only resumes while the presenter is still active; once resubscribe() has
        // cleared the flag, the activity is not resumed but finished.
        return super.allowedToShow() && (presenter == null || presenter.onDisconnected());
    }

    /**
     * Tapping a row that is already expanded collapses all rows and redraws the list; tapping any
     * other row expands that one.
     */
    private final AdapterView.OnItemClickListener strategyClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PdfStrategiesTableRow row = adapter.getRow(position);
            if (row.isExpanded()) {
                adapter.collapseAll();
                findViewById(R.id.pdf_strategies_list).postInvalidate();
            } else {
                adapter.expandRow(position);
            }
        }
    };
    private PdfStrategiesPresenter presenter;

    /**
     * Prefers the presenter returned by getWindowComponent and falls back to a new one bound to
     * this activity; the result is cached in the field, so only the first call decides.
     */
    protected PdfStrategiesPresenter getPresenter() {
        if (presenter == null) {
            PdfStrategiesPresenter s = getWindowComponent();
            if (s != null) {
                presenter = s;
            } else {
                presenter = new PdfStrategiesPresenter(this);
            }
        }
        return presenter;
    }

    @Override
    protected void resumeDelegate() {
        // The adapter is made on first resume, after setContentView, because its constructor looks
        // up and binds the list view.
        if (adapter == null) {
            adapter = new PdfStrategiesAdapter(this, presenter);
        }

        super.resumeDelegate();
        // Rebuilds the rows with the presenter's saved selection so its expanded state and chart
        // data can carry over, then stores the resulting expanded row back, which may now be a
        // different row or none.
        PdfStrategiesTableRow row = presenter.getSelectedStrategy();
        adapter.updateRows(row);
        syncSelectedStrategy();

        // The flag also covers a list that arrived, or failed, while this activity was not
        // resumed.
        if (presenter.isListReceived()) {
            hideLoadingIndicator();
        }
    }

    @Override
    protected void onSaveState(final Bundle outState) {
        syncSelectedStrategy();
    }

    /**
     * With no rows the stored selection becomes null; otherwise the adapter's expanded row is
     * stored.
     */
    protected void syncSelectedStrategy() {
        PdfStrategiesTableRow strategy = adapter.getRows().isEmpty() ? null : adapter.getExpandedRow();
        presenter.setSelectedStrategy(strategy);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the reset countdown and its toast so neither keeps running while the screen is
        // paused.
        presenter.dismissResetCountdown();
    }

    /**
     * Dialog id 81 is shared with onCreateDialog, which builds the message dialog for it.
     */
    public void onPdfDetailsClick(View v) {
        // The info dialog is shown only for paper and special (not live) sessions, and never on release
        // builds.
        if ((SessionClient.instance().isPaperSession() || SessionClient.instance().isSpecialSession()) && !TradingControl.isReleaseBuild()) {
            showDialog(81);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 81) {
            dialog = new BackgroundActivityDialog(this, 81, true, false);
            ((BackgroundActivityDialog) dialog).setMessage(ResourceLookup.getString(R.string.PDF_AVAILABLE_FOR_IB_CLIENTS));
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    /**
     * Passing null rebuilds the rows with no selection to fall back on; the presenter calls this
     * when a new strategies list replaces the old one.
     */
    public void clearStrategySelection() {
        adapter.updateRows((PdfStrategiesTableRow)null);
    }

    @Override
    public void onModel(BitmapHolder model) {
        adapter.applyExpanderData(model);
    }

    private void requestReset() {
        LogUtils.logVerbose("PdfStrategiesActivity.reset");
        presenter.showResetConfirm();
    }

    /**
     * Clears the contract in the request manager before collapsing the activity stack back to
     * PdfActivity.
     */
    public void onResetConfirmed() {
        LogUtils.logVerbose("PdfStrategiesActivity.resetConfirmed");
        PdfRequestManager.getInstance().clearContract();
        CollapseManager.getInstance().collapseTo(this, PdfActivity.class);
    }

    /**
     * Called when a failed list starts the reset countdown, so the loading indicator is hidden.
     */
    public void onResetPending() {
        hideLoadingIndicator();
    }

    /**
     * INVISIBLE keeps the indicator's space in the layout, unlike GONE.
     */
    protected void hideLoadingIndicator() {
        findViewById(R.id.loading).setVisibility(View.INVISIBLE);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return optionsMenu.inflateMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return optionsMenu.updateMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the options menu handles are consumed; all others go to the base class.
        if (optionsMenu.handleMenuItem(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The presenter calls this before a new forecast request, so no row stays expanded when the
     * new list arrives.
     */
    public void collapseStrategies() {
        adapter.collapseAll();
    }
}
