/*
 * Turns contract searches, option-chain readiness and user picks into updates of the query screen
 * and launches of the next screen. A search goes through selectHelper, and its results come back
 * through onListUpdated or onKeyChanged; TypeGroupLoadListener then hands them to the query
 * screen. When the chain state reports that loading changed, dataListener picks where to go: the
 * web combo screen, a futures spread, an option chain or the contract select screen. Picks arrive
 * through addChild and onContractsSelected and go to the query screen; on any other screen they
 * finish it with RESULT_OK. The launched flag is set whenever a child screen starts, and it keeps
 * the query screen registered.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;

import app.LogUtils;
import app.ObjectVector;
import app.quote.QuotePersistentItem;

import atws.activity.base.AddToWatchListDialog;
import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.OptionChainController;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.futurespread.FutureSpreadActivity;
import atws.app.AppRegistry;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.options.ContractSelection;
import atws.shared.activity.options.OptionChainState;
import atws.shared.activity.options.SelectionListener;
import atws.shared.app.WorkerSubsystem;
import atws.shared.state.StateHolder;
import atws.shared.state.StateListener;

import contract.ContractDescription2;
import contract.ResponseBase;
import contract.SecType;
import contract.SecurityTypeGroupList;
import contract.SymbolSearchRequest;

import marketdata.ColumnIds;
import marketdata.Flags;

import pricing.MarketRecord;
import pricing.MessageSender;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;

public class SelectContractController extends StatefulActivityBinder<Activity> implements SelectionListener {
    /**
     * Shown by search, onShow and setLoading(true), and hidden only by setLoading(false).
     */
    private final ProgressState refreshState = new ProgressState(true, null);
    /**
     * Progress whose cancel action is the launch runnable of fetchContractAndLaunch.
     */
    private final RunnableQueue runnableQueue = new RunnableQueue();
    private final TypeGroupLoadListener typeGroupListener = new TypeGroupLoadListener();
    /**
     * Started by onLoadingChanged. Only a query screen can route; any other screen, or none, is
     * logged as a failure.
     */
    private final ActionState dataListener = new ActivityActionState() {
        @Override
        public void execute() {
            Activity currentActivity = getActivity();
            if (currentActivity instanceof QueryContractActivity) {
                if (selectHelper.getSelectionState().isReady()) {
                    // The leg's ContractType: its OPTION entry has code FUT (futures spread), its
                    // FUTURE entry code FOP (futures option chain).
                    if (selectHelper.getRightInfo() != null) {
                        if (selectHelper.isComboMode()) {
                            // The right info decides the chain type: a futures-flagged right gives
                            // future options, anything else plain options.
                            String basicSecType = selectHelper.getRightInfo().isFuture() ? SecType.FUTURE_OPTION.getCode() : SecType.OPTION.getCode();
                            String underSecType = null;
                            SecurityTypeGroupList groupList = selectHelper.getGroupList();
                            // The underlying type is chosen by the first matching group flag:
                            // stock, then index, then forex. If none matches, underSecType stays
                            // null.
                            if (groupList.hasStock()) {
                                underSecType = SecType.STOCK.getCode();
                            } else if (groupList.hasIndex()) {
                                underSecType = SecType.INDEX.getCode();
                            } else if (groupList.hasForex()) {
                                underSecType = SecType.FOREX.getCode();
                            }
                            // The group id is turned into a string by concatenating it with an
                            // empty string.
                            int groupId = groupList.getId();
                            String countryCode = groupList.getExchangeName();
                            String groupName = groupList.getName4();
                            Intent intent = WebAppComboActivity.createIntent(currentActivity, groupId + "", countryCode, underSecType, groupName, basicSecType, selectHelper.isEnabled());
                            launchIntent(intent);
                        } else if (selectHelper.getRightInfo().isOption()) {
                            String future = selectHelper.getSelectedSymbol();
                            // With several exchanges, the whole symbol and every exchange are
                            // passed. With one, the symbol is cut at its first "@" ("ES@X" gives
                            // "ES"), and get(0) takes that exchange.
                            if (selectHelper.getContractInfo().getExchanges().getValues().size() > 1) {
                                ObjectVector exchanges = new ObjectVector();
                                exchanges.addAll(selectHelper.getContractInfo().getExchanges().getValues());
                                Intent intent = FutureSpreadActivity.createIntentWithExchanges(currentActivity, future,
                                        exchanges, selectHelper.getGroupList().getExchangeName(), selectHelper.isEnabled());
                                launchIntent(intent);
                            } else {
                                Intent intent = FutureSpreadActivity.createIntent(currentActivity, selectHelper.getSelectedSymbol().split("@")[0],
                                        selectHelper.getContractInfo().getExchanges().getValues().get(0),
                                        selectHelper.getGroupList().getExchangeName(), selectHelper.isEnabled());
                                launchIntent(intent);
                            }
                        } else if (selectHelper.getRightInfo().isFuture()) {

                            openOptionChain(currentActivity, SecType.FUTURE_OPTION.getCode());
                        } else {
                            openOptionChain(currentActivity, SecType.OPTION.getCode());
                        }
                    } else {
                        // With no right info there is nothing to choose between, so the plain
                        // option chain opens.
                        openOptionChain(currentActivity, SecType.OPTION.getCode());
                    }
                } else {
                    // the select screen starts from the group's defaults, with no cached lists
                    selectHelper.resetAll();
                    // Set before the start so that unregisterQueryActivity keeps this query screen
                    // registered while the select screen is open.
                    launched = true;
                    Intent intent = new Intent(currentActivity, ContractSelectActivity.class);
                    intent.putExtra("atws.selectcontract.quick_add_to_watchlist", quickAddToWatchlist);
                    // Passes on the caller's counter extra, or -1 if the caller's intent has none.
                    intent.putExtra("atws.intent.counter", currentActivity.getIntent().getIntExtra("atws.intent.counter", -1));
                    currentActivity.startActivityForResult(intent, 1);
                }
            } else if (currentActivity != null) {
                LogUtils.logFailure("ContractSelect is called form activity=" + currentActivity + "[" + currentActivity.getClass().getName() + "];");
            } else {
                LogUtils.logFailure("Activity is null for ContractSelect");
            }
        }
    };
    private final MultiResultAction multiResultAction = new MultiResultAction();
    private final SingleResultAction singleResultAction = new SingleResultAction();
    private final ContractReturnAction returnAction = new ContractReturnAction();
    final OptionChainState selectHelper = new OptionChainState(this);
    /**
     * Filled by onQuotesLoaded and read by populateDialog.
     */
    private List<QuotePersistentItem> typeGroups;
    /**
     * Last result list for queryText. It is null after onKeyChanged reports an error.
     */
    private ArrayList<ResponseBase> queryResults;
    /**
     * Trimmed text of the latest search. Results whose key differs are ignored.
     */
    private String queryText;
    /**
     * Index passed with the results to onSearchResults. It is reset to 0 on each new list or
     * error.
     */
    private int typeGroupIndex;
    private ResultSource source;
    boolean launched;
    boolean quickAddToWatchlist = false;
    /**
     * Set through setSingleTop. It adds CLEAR_TOP to launches and detaches the old option chain
     * page.
     */
    private boolean clearTopRequested;
    /**
     * Holder subscribed to the market record in fetchContractAndLaunch and unsubscribed in
     * launchResolved.
     */
    private StateHolder pendingRequest;

    OptionChainState getSelectHelper() {
        return selectHelper;
    }

    ResultSource getSource() {
        return source;
    }

    void setChildrenSubscribed(boolean launched) {
        this.launched = launched;
    }

    void setSource(ResultSource source) {
        this.source = source;
    }

    void setSingleTop(boolean singleTop) {
        this.clearTopRequested = singleTop;
    }

    /**
     * launched is set even when no activity is attached and nothing gets started.
     */
    private void launchIntent(Intent intent) {
        launched = true;
        if (clearTopRequested) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            currentActivity.startActivityForResult(intent, 1);
        }
    }

    /**
     * With clear-top requested, any registered option chain page is removed from the registry and
     * deactivated before the new chain screen launches.
     */
    private void openOptionChain(Activity currentActivity, String secType) {
        Intent intent = OptionChainActivity.createIntent(currentActivity, selectHelper.getSelectedSymbol(), selectHelper.getGroupList().getExchangeName(), secType, selectHelper.isEnabled());
        if (clearTopRequested) {
            OptionChainController optionChainController = AppRegistry.getOptionChainPage();
            if (optionChainController != null) {
                AppRegistry.removeSubscription(optionChainController);
                optionChainController.setActive(false);
            }
        }
        launchIntent(intent);
    }

    /**
     * The trimmed query becomes the key that onListUpdated and onKeyChanged must match. So an
     * untrimmed " AAPL" search still accepts results keyed "AAPL".
     */
    void search(String query, SymbolSearchRequest.SearchPattern searchPattern, String secType) {
        queryText = query.trim();
        Activity currentActivity = getActivity();
        if (currentActivity instanceof QueryContractActivity) {
            // Clears the row and source and empties the shown list (null results, index 0) before
            // the new search starts.
            getPriceLadder();
            setSource(ResultSource.UNSPECIFIED);
            ((QueryContractActivity) currentActivity).onSearchResults(null, null, 0);
        }
        // The next isSticky check of the listener returns true once.
        typeGroupListener.markReloadPending();
        refreshState.startOnWorker();
        selectHelper.startSearch(queryText, searchPattern, secType);
    }

    /** Searches again for the contracts of one conid, which the pattern sends as it sends a query. */
    void selectContract(int conId, SymbolSearchRequest.SearchPattern searchPattern, String secType) {
        search(String.valueOf(conId), searchPattern, secType);
    }

    void setTypeGroupIndex(int index) {
        typeGroupIndex = index;
    }

    @Override
    public void onListUpdated(String source, ArrayList<ResponseBase> results) {
        // Lists for an older query are dropped, so a slow earlier search cannot overwrite newer
        // results.
        if (source.equals(queryText)) {
            queryResults = results;
            typeGroupIndex = 0;
            // Restarting the listener clears dataDelivered, so the new results get one no-results
            // check.
            typeGroupListener.startOnWorker();
        }
    }

    /**
     * Delivers the stored results again with the current typeGroupIndex, for example after
     * setTypeGroupIndex.
     */
    void reloadItems() {
        typeGroupListener.startOnWorker();
    }

    @Override
    public void onKeyChanged(String query, String error) {
        // An error for the current query clears the results, shows the message and clears the row.
        // Errors for other queries are ignored.
        if (query.equals(queryText)) {
            queryResults = null;
            typeGroupIndex = 0;
            onError(error);
            setRow(null);
        }
    }

    @Override
    public void onLoadingChanged(boolean quickAdd) {
        // Stored for the select screen intent that dataListener may build.
        quickAddToWatchlist = quickAdd;
        dataListener.startOnWorker();
    }

    @Override
    public void addChild(ContractSelection contractDesc) {
        // The contract is stored before the start, because PendingAction.show2 reads it when it
        // delivers.
        singleResultAction.setContract(contractDesc);
        singleResultAction.startOnWorker();
    }

    @Override
    public void onContractsSelected(final ContractSelection[] selection) {
        multiResultAction.setContracts(selection);
        multiResultAction.startOnWorker();
    }

    @Override
    public void onShow() {
        refreshState.startOnWorker();
    }

    @Override
    public void onError(final String msg) {
        // The toast is posted as a task and needs the current activity to be a
        // SelectContractBaseActivity.
        postTask(new Runnable() {
            @Override
            public void run() {
                final SelectContractBaseActivity currentActivity = (SelectContractBaseActivity) getActivity();
                if (currentActivity != null) {
                    currentActivity.showToast(msg);
                }
            }
        });
    }

    // the query screen stays registered while a child screen it launched is open
    protected void unregisterQueryActivity(SelectContractBaseActivity activity) {
        // Only a query screen with no launched child is unregistered. Every other screen passed
        // here stays registered.
        if (!launched && activity instanceof QueryContractActivity) {
            super.unregisterActivity(activity);
        }
    }

    @Override
    protected void unregisterActivity(Activity activity) {
        unregisterQueryActivity((SelectContractBaseActivity) activity);
    }

    /**
     * The controller registers itself in AppRegistry as soon as it is built.
     */
    public SelectContractController(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        AppRegistry.addSubscription(this);
    }

    /**
     * Searches and chain loads are one-off requests made by the screens, so the controller keeps
     * no server subscription of its own.
     */
    @Override
    protected void subscribe() {
    }

    @Override
    protected void unsubscribe() {
    }

    @Override
    public void onDisconnected() {
        // After a disconnect, only the select screen reacts, by scheduling a refresh.
        postTask(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity instanceof ContractSelectActivity) {
                    ContractSelectActivity contractSelectActivity = (ContractSelectActivity) activity;
                    contractSelectActivity.scheduleRefresh();
                }
            }
        });
    }

    @Override
    public void onQuotesLoaded(List<QuotePersistentItem> quoteDescriptions) {
        // The list is stored before the dialog is requested, so populateDialog finds it.
        this.typeGroups = quoteDescriptions;
        postTask(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.showDialog(127);
                }
            }
        });
    }

    /**
     * Builds the add-to-watch-list dialog. Both message callbacks show a snackbar on the current
     * screen, and the action name and id are dropped.
     */
    public Dialog createDialog(final Activity activity) {
        return new AddToWatchListDialog(activity) {
            @Override
            protected void showMessageWithAction(String message, String actionName, int actionID) {
                if ((SelectContractBaseActivity) SelectContractController.this.getActivity() != null) {
                    ((SelectContractBaseActivity) SelectContractController.this.getActivity()).showSnackbarMessage(message);
                }
            }

            @Override
            protected void showMessage(String message) {
                ((SelectContractBaseActivity) SelectContractController.this.getActivity()).showSnackbarMessage(message);
            }
        };
    }

    public OptionChainState getChainState() {
        return selectHelper;
    }

    /** Shows the progress while the chain data loads, or hides it. */
    public void setLoading(boolean loading) {
        if (loading) {
            refreshState.startOnWorker();
        } else {
            refreshState.hideProgress();
        }
    }

    public void populateDialog(Dialog dialog) {
        ((AddToWatchListDialog) dialog).setPages(typeGroups);
    }


    /**
     * Waits for the record of the selected symbol to report a source name. The selection is
     * returned on whichever comes first: a source name, the 3000 ms timeout, or cancelling the
     * progress. A source name sets sendMessage from MessageSender.isAllowed; the other two paths
     * pass false.
     */
    public void fetchContractAndLaunch(Intent intent, ContractSelection item) {
        final MarketRecord record = TradingControl.getInstance().getRecord(item.getSymbol());
        Flags flags = new Flags(ColumnIds.FIELD_0, ColumnIds.FIELD_72, ColumnIds.FIELD_14);
        // Shows the progress while the source is awaited.
        onShow();
        final Handler handler = new Handler();
        final ContractSelection selection = item;
        final Intent launchIntent = intent;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The same runnable is also the cancel action of runnableQueue's progress, so it
                // can run from there before the handler fires. Removing its own handler callback keeps it from
                // launching a second time when the delay expires.
                handler.removeCallbacks(this);
                launchResolved(record, launchIntent, selection, false);
            }
        };
        // if no source arrives within the timeout, launch without it
        runnableQueue.postRunnable(runnable);
        // The timeout fallback: after 3000 ms the same runnable launches without a source.
        handler.postDelayed(runnable, 3000L);
        // Every state change with a non-null source cancels the timeout; changes without a source
        // are ignored.
        pendingRequest = new StateHolder(new StateListener() {

            @Override
            public void onStateChanged(MarketRecord record) {
                String source = record.getSourceName();
                if (null != source) {
                    handler.removeCallbacks(runnable);
                    launchResolved(record, launchIntent, selection, MessageSender.isAllowed(source));
                }
            }

        }, flags);

        record.subscribe(pendingRequest);
    }

    private void launchResolved(MarketRecord r, final Intent intent, final ContractSelection selection, final boolean sendMessage) {
        // Each launch path stops listening to the record here.
        r.unsubscribe(pendingRequest);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // setReturnData ignores new data while the return action is the current state, so
                // a late second launch path does not replace it.
                returnAction.setReturnData(intent, selection, sendMessage);
            }
        };
        // Posted to the worker subsystem rather than run on the calling thread.
        WorkerSubsystem.getInstance().post(run);
    }

    @Override
    public void getPriceLadder() {
        // Only clears the current row.
        setRow(null);
    }

    /**
     * Where the shown results came from. search resets it to UNSPECIFIED.
     */
    public enum ResultSource {
        QUERY_RESULT,
        RECENT_SEARCH,
        UNSPECIFIED
    }


    /**
     * Base for delivering picks. Its consumed flag becomes its isSticky answer.
     */
    private abstract class PendingAction extends ActionState {
        private boolean consumed;

        protected PendingAction() {
            super(false);
        }

        @Override
        protected boolean isSticky() {
            return consumed;
        }

        /**
         * On the query screen, the result is delivered and this state becomes the row, not sticky.
         * On any other screen, that screen finishes with RESULT_OK. Whether or not a screen is
         * attached, consumed is set.
         */
        @Override
        public void show2() {
            Activity activity = getActivity();
            if (activity instanceof QueryContractActivity) {
                consumed = false;
                deliverResult();
                setRow(this);
            } else if (activity != null) {
                consumed = true;
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                consumed = true;
            }
        }

        /**
         * No background work; all the work happens in show2.
         */
        @Override
        protected void run2() {
        }

        abstract void deliverResult();
    }

    private class SingleResultAction extends PendingAction {
        private ContractSelection contract;

        @Override
        void deliverResult() {
            // Reached only from show2 when the screen is a query screen, so the cast holds there.
            SelectContractBaseActivity selectActivity = (SelectContractBaseActivity) getActivity();
            if (selectActivity != null) {
                ((QueryContractActivity) selectActivity).openContract(contract);
            }
        }

        private void setContract(ContractSelection contract) {
            this.contract = contract;
        }
    }

    private class MultiResultAction extends PendingAction {
        private ContractSelection[] contracts;

        @Override
        void deliverResult() {
            ((QueryContractActivity) getActivity()).openContracts(contracts);
        }

        private void setContracts(ContractSelection[] contracts) {
            this.contracts = contracts;
        }
    }

    /**
     * Hands the chosen contract back to the query screen. clearTop holds the sendMessage flag,
     * which goes to returnWheelSymbol as its third argument.
     */
    private class ContractReturnAction extends ActivityActionState {
        private Intent returnIntent;
        private ContractDescription2 returnDetails;
        private boolean clearTop;

        private void setReturnData(Intent intent, ContractSelection selection, boolean sendMessage) {
            // Data arriving while this action is already the current state is dropped.
            if (getCurrentState() != this) {
                returnIntent = intent;
                returnDetails = selection.getDetails();
                clearTop = sendMessage;
                startOnWorker();
            }
        }
        @Override
        protected void execute() {
            ((QueryContractActivity) getActivity()).returnWheelSymbol(returnIntent, returnDetails, clearTop);
        }
    }

    /**
     * Progress state whose cancel action is set per request.
     */
    private class RunnableQueue extends ProgressState {
        public RunnableQueue() {
            super(true);
        }

        /** Shows the progress; cancelling it runs the runnable. */
        private void postRunnable(Runnable runnable) {
            setCancelAction(runnable);
            startOnWorker();
        }
    }

    /**
     * Delivers queryResults and typeGroupIndex to the query screen. On any other screen it logs
     * and keeps itself as the row.
     */
    private class TypeGroupLoadListener extends ActivityActionState {
        private boolean dataDelivered;
        private boolean reloadPending;

        @Override
        public void startOnWorker() {
            // Clears dataDelivered, so the first execute after each start calls
            // showNoResultsMessage once.
            dataDelivered = false;
            super.startOnWorker();
        }

        @Override
        public void execute() {
            Activity activity = getActivity();
            if (activity instanceof QueryContractActivity) {
                ((QueryContractActivity) activity).onSearchResults(queryResults, queryText, typeGroupIndex);
                // Later executes from the same start only refresh the list.
                if (!dataDelivered) {
                    dataDelivered = true;
                    ((QueryContractActivity) activity).showNoResultsMessage();
                }
            } else {
                if (activity != null) {
                    LogUtils.logValue("TypeGroupLoaded is called form activity=" + activity + "[" + activity.getClass().getName() + "];", true);
                } else {
                    LogUtils.logFailure("Activity is null for TypeGroupLoaded");
                }
                // Keeps this state as the row when the results cannot be shown yet.
                setRow(this);
            }
        }

        public boolean isRepeatable() {
            return false;
        }

        public void markReloadPending() {
            reloadPending = true;
        }

        /**
         * After markReloadPending, the first check returns true and clears the flag. Later checks
         * defer to the base rule.
         */
        @Override
        protected boolean isSticky() {
            boolean result;
            if (reloadPending) {
                reloadPending = false;
                result = true;
            } else {
                result = super.isSticky();
            }
            return result;
        }
    }
}
