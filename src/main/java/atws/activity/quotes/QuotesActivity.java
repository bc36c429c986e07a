/*
 * Activity that hosts the quotes (watchlist) fragment and routes most work to it, to its page
 * tracker, to the current QuotesAdapter or to the QuotesSubscription. It builds the page menu,
 * where the items depend on whether the current page is locked and on the watchlist-library and
 * trade-button permissions. It also handles hardware keys and activity results, and launches the
 * search, column and symbol editors. On a dialog request it first checks the subscription state
 * for a watchlist import dialog; it stores the outcome in importPending, which controls whether
 * the watchlist library tooltip appears.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;

import atws.activity.base.ActivityDialogController;
import atws.activity.base.ColumnsEditorActivity;
import atws.activity.base.DataProvider;
import atws.activity.base.DialogFragmentHost;
import atws.activity.base.FlagAware;
import atws.activity.base.FragmentHostActivity;
import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.quotes.edit.QuoteTabEditActivity;
import atws.activity.quotes.edit.QuotesPageEditActivity;
import atws.activity.selectcontract.ContractSearchFilter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.helper.RootActivityHolder;
import atws.shared.activity.base.ActionBatch;
import atws.shared.activity.base.ChartHost;
import atws.shared.activity.base.ExpandedRows.ExpandedRowReceiver;
import atws.shared.activity.base.MarketDataDialogHost;
import atws.shared.activity.base.Marker;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.activity.quotes.PageHostProvider;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.activity.quotes.QuotePageHost;
import atws.shared.activity.quotes.QuotePageView;
import atws.shared.activity.quotes.QuotesPageTracker;
import atws.shared.watchlist.WatchlistStorage;
import atws.shared.lang.ResourceLookup;
import atws.shared.app.TradeLaunchpad;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.ExpanderCell;
import atws.shared.util.ViewUtils;
import atws.ui.PageIndicator;
import atws.ui.table.TableItemRegistry;
import atws.ui.tooltip.TooltipManager;
import atws.ui.tooltip.TooltipType;

import com.connection.util.BaseUtils;

import app.store.ListItem;

import java.util.ArrayList;
import java.util.List;

import pricing.TradingControl;

public class QuotesActivity<T extends QuotesSubscription>
        extends FragmentHostActivity<T>
        implements FlagAware, DataProvider, ExpandedRowReceiver,
        Marker, MarketDataDialogHost, MenuItemsProvider, PageHostProvider, PageIndicator.PageIndicatorListener {

    /**
     * Null until showImportDialogIfNeeded runs, then true when the import dialog was requested.
     * The tooltip is attached only when the value is false, so null means no tooltip.
     */
    private Boolean importPending;

    @Override
    public boolean isLoaded() {
        return true;
    }

    public QuotesPageTracker getWatchlists() {
        return getFragment().getActivityHost();
    }

    public QuotesAdapter getQuotesModel() {
        return getFragment().getCurrentPage();
    }

    @Override
    public QuotePageView getPageView() {
        return getQuotesController();
    }

    protected boolean shouldShowTitle() {
        return true;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_3dot;
    }

    private BaseQuotesFragment getFragment() {
        return (BaseQuotesFragment) getFragmentHost();
    }

    protected QuotesSubscription getQuotesController() {
        return getFragment().getQuotesModel();
    }

    private ActionBatch getQuotesState() {
        return getFragment().getMktDataAvailability();
    }

    @Override
    protected boolean showsBackButton() {
        return true;
    }

    @Override
    protected boolean isSearchEnabled() {
        return false;
    }

    protected int getCurrentIndex() {
        return getWatchlists().getCurrentPageIndex();
    }

    private int getWatchlistLimit() {
        return QuotesPageTracker.MAX_PAGES;
    }

    protected boolean hasOptionsMenu() {
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Shows the library tooltip only after the import check ran and found nothing to import,
        // anchored to the toolbar's vertical ellipsis icon.
        if (importPending != null && !importPending) {
            attachTooltip(TooltipManager.getInstance().createTooltip(this, TooltipType.WATCHLIST_LIBRARY, 53), getToolbar().findViewById(R.id.vertical_ellipsis_icon_id));
        }
    }

    protected void updateTitle() {
        ((TextView) getToolbar().getTitleView()).setText(getWatchlists().pageNameOf(getWatchlists().getCurrentPage()));
    }

    @Override
    protected DialogFragmentHost createFragment() {
        QuotesFragment fragment = new QuotesFragment<>();
        // The fragment receives the activity's intent extras as its arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    public void refreshQuotes() {
        getFragment().onResumeSubscriptions();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only ACTION_UP events for search and the left and right d-pad keys are handled here, and
        // they return true. Search opens symbol search, right enables swiping and left disables
        // it. Every other key or action goes to super.
        boolean result = true;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                openSearch();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                getFragment().setSwipeEnabled(true);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                getFragment().setSwipeEnabled(false);
            } else {
                result = super.onKeyUp(keyCode, event);
            }
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    public void openColumnsEditor() {
        ColumnLayout quotesColumnLayout = TableItemRegistry.resolveLayout(getQuotesModel().getQuotePage());
        // The read-only state chooses between the web app column chooser and the native columns
        // editor; both get the layout of the current page.
        if (TradingControl.getInstance().getReadOnlyState().isWebAppEnabled()) {
            WebAppColumnsChooserActivity.start(this, quotesColumnLayout);
        } else {
            ColumnsEditorActivity.startEditor(this, quotesColumnLayout);
        }
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are logged only while a login is pending.
        if (TradingControl.isLoginPending()) {
            LogUtils.logRecord("QuotesActivity.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);
        }

        // Request 111 marks a refresh as pending whatever the result code is.
        if (requestCode == 111) {
            getQuotesController().setRefreshPending(true);
        }

        if (data != null && resultCode == RESULT_OK) {
            // Accepts codes whose upper 16 bits are zero. For example, 2 >> 16 is 0 and is
            // forwarded, while 0x10002 >> 16 is 1 and is skipped. Only OK results that carry data
            // reach the fragment.
            final boolean fragmentRequestOk = (requestCode >> 16) == 0;
            if (fragmentRequestOk) {
                getFragment().onActivityResultDeferred(requestCode, resultCode, data);
            }
        }
    }

    protected void showAddDialog() {
        addFragmentTag(null);
    }

    protected void addFragmentTag(String tag) {
        QuotePage quotePage = getWatchlists().getCurrentPage();
        if (quotePage != null) {
            // A full page shows the limit toast and stops. A null page skips the check and goes
            // straight to contract search.
            if (quotePage.getRows().size() >= QuotePage.MAX_ROWS) {
                Toast.makeText(getApplicationContext(), ResourceLookup.getFormattedString(R.string.MAXIMUM_NUMBER_OF_TICKERS_EXCEEDED, QuotePage.MAX_ROWS),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        getFragment().openContractSearch(tag);
    }

    public void addQuote(View v) {
        showAddDialog();
    }

    protected void copyPage() {
        getFragment().addWatchlistFromDefault();
    }

    /**
     * Collects the ids and row counts of every other unlocked page for the symbol editor. The
     * count array has one slot per page except the current one, but only unlocked pages fill it,
     * so trailing slots stay 0. With 4 pages, current index 1 and page 3 locked, the array has
     * length 3 holding [rows0, rows2, 0], and the id list has 2 entries.
     */
    private void editSymbols() {
        final List<String> otherWatchlists = new ArrayList<>();
        QuotesPageTracker wl = getWatchlists();
        final int[] rowsNums = new int[wl.getPages().size() - 1];
        int i = 0;
        for (QuotePage page : wl.getPages()) {
            String pageName = wl.pageNameOf(page);
            int orderedIndex = wl.getPages().indexOf(page);
            // Falls back to a lookup by page name when indexOf does not find the page.
            int currentIdx = orderedIndex >= 0 ? orderedIndex : wl.indexOfPageName(pageName);
            if (currentIdx != getCurrentIndex()) {
                if (!page.isLocked()) {
                    String pageWatchlistId = page.getWatchlistId();
                    // A page with an empty watchlist id is identified by its name.
                    if (!BaseUtils.isNotEmpty((CharSequence) pageWatchlistId)) {
                        pageWatchlistId = pageName;
                    }
                    otherWatchlists.add(pageWatchlistId);
                    rowsNums[i] = page.getRows().size();
                    i++;
                }
            }
        }

        Intent intent = new Intent(this, QuotesPageEditActivity.class);
        QuotePage currentPage = getFragment().getCurrentPage().getQuotePage();
        intent.putExtra("atws.form.quotes.quotesPageContent", currentPage.getQuoteSymbols());
        String watchlistId = currentPage.getWatchlistId();
        // For the current page, an empty watchlist id falls back to the page id, not the name.
        intent.putExtra("atws.form.quotes.id_or_name", !BaseUtils.isNotEmpty((CharSequence) watchlistId) ? currentPage.getId() : watchlistId);
        intent.putExtra("atws.form.quotes.quotesOtherPageList", otherWatchlists.toArray(new String[otherWatchlists.size()]));
        intent.putExtra("atws.form.quotes.quotesOtherPageListSize", rowsNums);
        // The result comes back through handleActivityResult with request code 2.
        startActivityForResult(intent, 2);
    }

    private void manageTabs() {
        QuoteTabEditActivity.start(this);
    }

    @Override
    public void pushHistory(String pageName, ListItem item) {
        getFragment().pushHistory(pageName, item);
    }

    protected void openSearch() {
        // Empties the activity's own intent in place (extras, action, data, flags), so later
        // getIntent calls see a blank intent. A separate intent then starts the search.
        Intent intent = getIntent();
        intent.replaceExtras(new Bundle());
        intent.setAction("");
        intent.setData(null);
        intent.setFlags(0);

        intent = new Intent(this, QueryContractActivity.class);
        intent.putExtra("atws.selectcontract.local_search_text", ResourceLookup.getString(R.string.GO_TO_SYMBOL_ON_WATCHLIST));
        intent.putExtra("atws.selectcontract.local_search_mode", ContractSearchFilter.SearchType.WATCHLIST);
        // The search result returns with request code 99, which passes the fragment check in
        // handleActivityResult.
        startActivityForResult(intent, 99);
    }

    @Override
    protected void onDestroyLogic2() {
        super.onDestroyLogic2();
        BaseQuotesFragment fragment = getFragment();
        if (fragment instanceof QuotesFragment) {
            // After destroy logic, the quick trade button's visibility is synced with the
            // show-launchpad preference, only for a QuotesFragment.
            ViewUtils.updateVisibility(((QuotesFragment) fragment).getQuickTradeButton(), AppPreferences.instance.isShowTradeLaunchpad());
        }
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        };
    }

    @Override
    protected ActivityDialogController createDialogController(ActivityDialogController.DialogHost host) {
        return new ActivityDialogController(host) {
            @Override
            public boolean handleActivityEvent(Activity activity) {
                // The cast assumes the dialog controller is attached only to a QuotesActivity.
                return ((QuotesActivity) activity).showImportDialogIfNeeded();
            }
        };
    }

    @Override
    public ArrayList<QuotePageHost> getPageHosts() {
        final ArrayList<QuotePageHost> list = new ArrayList<>();
        // Exactly one page host, the current quotes adapter.
        list.add(getQuotesModel());
        return list;
    }

    @Override
    public void onPageSelected(int index) {
        getFragment().gotoPage(index);
    }

    @Override
    public void onNextPage() {
        // Moving to the next page subscribes the visible rows, and moving to the previous page
        // unsubscribes them.
        getFragment().subscribeVisibleRows();
    }

    @Override
    public void onPrevPage() {
        getFragment().unsubscribeVisibleRows();
    }

    @Override
    protected void refreshPages() {
        BaseQuotesFragment fragment = getFragment();
        // The fragment may not exist yet when pages refresh, so a null fragment is skipped.
        if (fragment != null) {
            fragment.onPageUpdated();
        }
    }

    @Override
    public void onModel(ExpanderCell expander) {
        QuotesAdapter adapter = getQuotesModel();
        if (adapter != null) {
            adapter.applyRowSettings(expander);
        }
    }

    @Override
    public boolean isRealtime() {
        return false;
    }

    @Override
    public RootActivityHolder<QuotesActivity> getDataSource() {
        return new RootActivityHolder<>(QuotesActivity.class);
    }

    @Override
    public void setExpanded(boolean visible) {
        // The expanded state is sent to every availability entry before the fragment refreshes.
        getQuotesState().sendAll(visible);
        refresh2();
    }

    public void refresh2() {
        getFragment().refresh2();
    }

    @Override
    public void resetDialog() {
        refresh2();
    }

    @Override
    public String getAvailabilityMessage() {
        return getQuotesState().getDescription().toString();
    }

    @Override
    public List<PageConfigMenuItem<?>> getItems() {
        final List<PageConfigMenuItem<?>> items = new ArrayList<>();

        final Runnable newWatchlistActionRunnable = new Runnable() {
            @Override
            public void run() {
                // A new watchlist dialog opens only below MAX_PAGES; at the limit a snackbar
                // reports the limit.
                if (getWatchlists().getPageCount() < getWatchlistLimit()) {
                    showDialog(103);
                } else {
                    ViewUtils.showSnackbar(QuotesActivity.this, QuotesActivity.this.getFragment().getView(), ResourceLookup.getFormattedString(
                            R.string.WATCHLIST_IMPORT_LIMIT_EXCEEDED, Integer.toString(getWatchlistLimit())), false);
                }
            }
        };
        items.add(new PageConfigMenuItem(ResourceLookup.getString(R.string.NEW_WATCHLIST), PageConfigMenuItem.MenuItemType.ACTION, newWatchlistActionRunnable, null, "CreateNewWatchlist"));

        if (TradingControl.getInstance().getReadOnlyState().isWatchlistLibraryEnabled()) {
            Runnable browseListsActionRunnable = new Runnable() {
                @Override
                public void run() {
                    Intent intent = WatchlistLibraryWebAppActivity.createIntent((Context) QuotesActivity.this);
                    intent.putExtra("atws.activity.ccp_cloud.watchlist.tab", WatchlistStorage.WatchlistSource.USER);
                    startActivity(intent);
                }
            };
            items.add(new PageConfigMenuItem(ResourceLookup.getString(R.string.BROWSE_LISTS), PageConfigMenuItem.MenuItemType.ACTION, browseListsActionRunnable, null, "BrowseLists"));
        }

        Runnable manageTabsRunnable = new Runnable() {
            @Override
            public void run() {
                manageTabs();
            }
        };
        items.add(new PageConfigMenuItem(ResourceLookup.getString(R.string.MANAGE_TABS), PageConfigMenuItem.MenuItemType.ACTION, manageTabsRunnable, null, "ManageTabs"));

        items.add(new PageConfigMenuItem(PageConfigMenuItem.MenuItemType.SEPARATOR));

        // A missing current page counts as unlocked, so it still gets the add and rename items.
        boolean locked = getWatchlists().getCurrentPage() != null && getWatchlists().getCurrentPage().isLocked();
        if (!locked) {
            Runnable addActionRunnable = new Runnable() {
                @Override
                public void run() {
                    showAddDialog();
                }
            };
            items.add(new PageConfigMenuItem(ResourceLookup.getString(R.string.ADD_INSTRUMENT), PageConfigMenuItem.MenuItemType.ACTION, addActionRunnable, null, "AddInstrument"));

            Runnable editTabActionRunnable = new Runnable() {
                @Override
                public void run() {
                    showDialog(5);
                }
            };
            items.add(new PageConfigMenuItem(ResourceLookup.getString(R.string.EDIT_WATCHLIST_NAME), PageConfigMenuItem.MenuItemType.ACTION, editTabActionRunnable, null, "EditWatchlistName"));

            QuotePage currentPage = getWatchlists().getCurrentPage();
            // The edit instruments item is offered only when the page has rows.
            if (currentPage != null && !currentPage.getRows().isEmpty()) {
                Runnable editSymbolsActionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        editSymbols();
                    }
                };
                items.add(new PageConfigMenuItem(ResourceLookup.getString(R.string.EDIT_INSTRUMENTS), PageConfigMenuItem.MenuItemType.ACTION, editSymbolsActionRunnable, null, "EditSymbols"));
            }
        } else if (TradingControl.getInstance().getReadOnlyState().isWatchlistLibraryEnabled()) {
            Runnable copyActionRunnable = new Runnable() {
                @Override
                public void run() {
                    copyPage();
                }
            };
            items.add(new PageConfigMenuItem(ResourceLookup.getString(R.string.COPY_PAGE), PageConfigMenuItem.MenuItemType.ACTION, copyActionRunnable, null, "CopyPage"));
        }

        // The columns item is added in every case, after the page-specific items.
        Runnable editColumnsRunnable = new Runnable() {
            @Override
            public void run() {
                openColumnsEditor();
            }
        };
        items.add(new PageConfigMenuItem(ResourceLookup.getString(R.string.EDIT_COLUMNS), PageConfigMenuItem.MenuItemType.ACTION, editColumnsRunnable, null, "EditColumns"));

        // Only a QuotesFragment has the quick trade button that the extra check box controls.
        if (getFragment() instanceof QuotesFragment) {
            addFragmentMenuItems(items);
        }

        return items;
    }

    /**
     * The quotes fragment holds the quick trade button, so it adds the check box that shows or
     * hides the trade launchpad, when trading control allows a trade button.
     */
    private void addFragmentMenuItems(List<PageConfigMenuItem<?>> items) {
        if (TradingControl.getInstance().getReadOnlyState().isTradeButtonAllowed()) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    // Flips the stored preference, then subscribes or unsubscribes the launchpad
                    // to match. The page is then updated so the button appears or hides.
                    boolean shouldShow = !AppPreferences.INSTANCE.isShowTradeLaunchpad();
                    AppPreferences.INSTANCE.setShowTradeLaunchpad(shouldShow);
                    if (shouldShow) {
                        TradeLaunchpad.getInstance().subscribeIfNeeded();
                    } else {
                        TradeLaunchpad.getInstance().unsubscribe();
                    }
                    ((QuotesFragment) getFragment()).onPageUpdated();
                }
            };
            // The check box starts from the current preference value.
            items.add(new PageConfigMenuItem<Boolean>(ResourceLookup.getString(R.string.SHOW_TRADE_BUTTON), PageConfigMenuItem.MenuItemType.CHECK_BOX_DISMISS, action, AppPreferences.INSTANCE.isShowTradeLaunchpad(), "ShowTradeButton"));
        }
    }

    @Override
    protected void onDialogNeeded(ActivityDialogController c) {
        LogUtils.logMessage("onNoPaperAccountDisclaimerDialogNeeded()");
        // When an import dialog was requested, the default dialog handling is skipped.
        if (!showImportDialogIfNeeded()) {
            super.onDialogNeeded(c);
        }
    }

    /**
     * Checks the subscription in a fixed priority: quotes, then options, then orders; the first
     * match wins. Quotes open the dialog with no bundle, options preselect the user tab and orders
     * the system tab. If none match, no dialog is shown. The assignment stores the outcome in
     * importPending and also returns it.
     */
    private boolean showImportDialogIfNeeded() {
        LogUtils.logMessage("displayImportDialogIfNeeded()");
        boolean needImport;
        QuotesSubscription subscription = getFragment().getQuotesModel();
        Bundle bundle = null;
        if (subscription.hasSubscribedQuotes()) {
            LogUtils.logValue("displayImportDialogIfNeeded.needS3Import", true);
            needImport = true;
        } else if (subscription.hasSubscribedOptions()) {
            LogUtils.logMessage("displayImportDialogIfNeeded.rservedIdsFound");
            bundle = new Bundle();
            bundle.putSerializable("atws.activity.ccp_cloud.watchlist.tab", WatchlistStorage.WatchlistSource.USER);
            needImport = true;
        } else if (subscription.hasSubscribedOrders()) {
            LogUtils.logMessage("displayImportDialogIfNeeded.regionDefaultWatchlistsImported");
            bundle = new Bundle();
            bundle.putSerializable("atws.activity.ccp_cloud.watchlist.tab", WatchlistStorage.WatchlistSource.SYSTEM);
            needImport = true;
        } else {
            needImport = false;
        }

        LogUtils.logMessage("displayImportDialogIfNeeded:needImport=" + needImport);
        if (needImport) {
            showDialog(141, bundle);
        }
        return importPending = needImport;
    }
}
