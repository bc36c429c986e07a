/*
 * Drives the data behind an option chain screen. It sends contract requests through TradingControl
 * and records each request key so unsubscribe can cancel it. Inner ContractListener subclasses
 * handle the replies: they fill the expiry, strike and exchange lists, load the page tracker,
 * attach leg contracts to page rows, and turn a complete combo into a watchlist entry or an order
 * screen. The shared busy flag is set when a request with progress goes out and cleared by
 * refreshTask, which the reply handlers post to the WorkerSubsystem. The constructor registers the
 * screen and reads settings. onResume then either sends the first chain request or shows the data
 * already loaded, and it needs both state subscriptions set beforehand.
 */
package atws.shared.activity.optionchain;

import android.app.Activity;
import android.content.Intent;

import app.LogUtils;
import app.ObjectVector;
import app.StringUtils;
import app.StringVector;

import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.options.ContractSelection;
import atws.shared.app.WorkerSubsystem;
import atws.shared.app2.ComponentLocator;
import atws.shared.state.StateHolder;
import atws.shared.persistent.ChainFilterOption;
import atws.shared.persistent.DataAvailabilityPersistentItem;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.BaseLayoutManager;

import contract.Right;
import contract.SecType;

import app.quote.QuotePersistentItem;

import marketdata.Bitmask;
import marketdata.ColumnIds;

import messages.core.FixTags;

import optionchain.ContractListener;
import optionchain.ContractRequest;
import optionchain.LegContractDescription;
import optionchain.LegContractsReply;
import optionchain.OptionChain;
import optionchain.OptionChainLegData;
import optionchain.OptionChainSelectedLeg;

import pricing.MarketDataAvailability;
import pricing.MarketRecord;
import pricing.OrderSide;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logic behind the option chain.
 */
public abstract class OptionChainSubscription {
    /** Last used exchange for each underlying when it is not kept in the user settings */
    private final static Map<String, String> exchangeCache = new ConcurrentHashMap<String, String>(100);

    /** Used to show progress */
    private final StatefulActivityBinder.ProgressState updateTimer;

    /** Defines the state of the display logic at the moment */
    private final OptionChainPageTracker displayState;

    /** Provides the data */
    protected MarketRecord dataSource;

    /** Selected legs of the option chain */
    private final OptionChain selection = new OptionChain();

    /** Whether the selection is active */
    private boolean active;

    /** Whether data can be used */
    private boolean enabled = true;

    /** Primary state subscription */
    private StateHolder primarySubscription;

    /** Secondary state subscription */
    private StateHolder secondarySubscription;

    private final String underlyingKey;
    private final String conidex;
    private final String securityType;
    private final StatefulActivityBinder<?> screen;

    /** Created on the first call of getDataProvider() */
    private OptionChainRow dataProvider;

    /** Quote items of the chain */
    protected final List<QuotePersistentItem> items = new ArrayList<QuotePersistentItem>();

    /**
     * Stays null until the first chain reply arrives, and a settings reset sets it back to null.
     * onResume uses null to choose between sending the chain request and showing the loaded data.
     */
    private StringVector expiries;
    private StringVector callStrikes;
    private StringVector putStrikes;
    private StringVector futUnderlyings;
    private String strikes;
    private String standardDeviation;
    private String tradingClass;
    /**
     * Cleared by refreshSelectedExpiry once it has been shown. A later expiry list then falls back
     * to the regular expiry unless setSelectedExpiry is called again.
     */
    private String selectedExpiry;
    private String regularExpiry;
    protected ActivityHost view; 
    /**
     * Starts empty and is replaced by the list from the first chain reply, which is never null
     * because a missing list is split from an empty string. setExchange uses its first entry when
     * no exchange has been chosen yet.
     */
    private StringVector exchangeChoices = new StringVector();
    private StringVector exchangeFilter = new StringVector();
    private String timePeriod;

    /** Value of the DISPLAY setting */
    private boolean display;
    private String comboKey;
    private FailAction failAction;
    /**
     * True while the stock leg details are awaited. isStockLegEnabled and isPendingStockLegs only
     * take it into account for a stock-like security type.
     */
    private boolean stockLegPending = false;
    /** True from sending a request with progress until the screen is refreshed after its reply. */
    private volatile boolean busy;

    /** Refresh task to refresh the screen - resetting progress if needed. */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before the progress is hidden, so a state check run by
            // postCheckStates already sees the screen as idle.
            busy = false;
            updateTimer.hideProgress();
            screen.postCheckStates();
        }
    };

    /** Currently selected exchange */
    private String exchange;

    /** Returns the display */
    public OptionChainPageTracker getDisplayState() {
        return displayState;
    }

    /** Whether logic is active */
    public boolean isActive() {
        return active;
    }

    /** Returns selected legs */
    public OptionChain getSelection() {
        return selection;
    }

    /** Whether data can be used */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Key the current data source was created for; it starts as the underlying key. changeExchange
     * compares against it, so asking for the same key again does not re-subscribe.
     */
    private String initialKey;
    /**
     * Reset by each first chain request and set by the first leg details reply, so the stock leg
     * is requested once per chain load.
     */
    private boolean legDetailsRequested;
    /** Keys of the sent contract requests */
    private final ArrayList<String> subscribedKeys = new ArrayList<String>();

    /** Returns the quote items */
    public List<QuotePersistentItem> getItems() {
        return items;
    }

    /** Primary state subscription */
    public StateHolder getPrimarySubscription() {
        return primarySubscription;
    }

    /** Secondary state subscription */
    public StateHolder getSecondarySubscription() {
        return secondarySubscription;
    }

    /** Whether a request is on its way (its progress is shown). */
    public boolean isBusy() {
        return busy;
    }

    /**
     * Each call here is paired with a reply path that posts refreshTask, which clears the flag and
     * hides the progress again.
     */
    private void showBusy() {
        busy = true;
        updateTimer.showProgress();
    }

    public void setComboKey(String comboKey) {
        this.comboKey = comboKey;
    }

    /** Whether the exchange is among those the chain offers. */
    public boolean isExchangeAvailable(String exchange) {
        return exchangeChoices != null && exchangeChoices.contains(exchange);
    }

    /** Marks the stock leg details as awaited, or drops the mark and the stock leg. */
    public void setPendingStockLegs(boolean pending) {
        // Clearing goes through clearStockPending, which also makes the page tracker disallow the
        // stock leg. Setting only raises the flag.
        if (pending) {
            stockLegPending = true;
        } else {
            clearStockPending();
        }
    }

    /** A stock leg can be added for a stock-like underlying once its details are in. */
    public boolean isStockLegEnabled() {
        // Stock-like here means the type code parses to OPTION or STOCK; any other type, including
        // an unknown code, gives false.
        return isStockSecurity() && !stockLegPending;
    }

    /** Futures options chains offer the underlying future (the front leg). */
    public boolean isFrontLegEnabled() {
        SecType type = SecType.fromCode(securityType);
        return type == SecType.FUTURE_OPTION || type == SecType.FUTURE;
    }

    /** Whether stock leg details are pending for a stock-like security */
    public boolean isPendingStockLegs() {
        return stockLegPending && isStockSecurity();
    }

    /** Combo key of the last failed request */
    public String getComboKey() {
        return comboKey;
    }

    /** Error action which should happens after combo request fail */
    public FailAction getFailAction() {
        return failAction;
    }

    /** Security type for underlying contract */
    public String getSecurityType() {
        return securityType;
    }

    public String getUnderlyingKey() {
        return underlyingKey;
    }

    /**
     * The exchange is loaded before anything else so the first chain request goes to the last
     * exchange used for this underlying. restoreSettings runs with skipReset set, so the first
     * read only fills the filter fields and does not reset the display or the view.
     */
    public OptionChainSubscription(StatefulActivityBinder<?> screen, ActivityHost view, String underlyingKey, String conidex, String securityType,
                                   MarketRecord dataSource) {
        this.screen = screen;
        this.view = view;
        // ProgressState is an inner class of StatefulActivityBinder, so it is created through the
        // screen instance it reports progress to.
        updateTimer = screen.new ProgressState(true, null);
        displayState = new OptionChainPageTracker();

        this.underlyingKey = underlyingKey;
        this.conidex = conidex;
        this.dataSource = dataSource;
        this.exchange = loadExchange(underlyingKey);
        this.securityType = securityType;

        initialKey = underlyingKey;

        ComponentLocator.getActivityProvider().addSubscription(screen);

        restoreSettings(true);
    }

    /** Value of the DISPLAY setting */
    public boolean isDisplay() {
        return display;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPrimarySubscription(StateHolder primarySubscription) {
        this.primarySubscription = primarySubscription;
    }

    public void setSecondarySubscription(StateHolder secondarySubscription) {
        this.secondarySubscription = secondarySubscription;
    }

    public void setView(ActivityHost view) {
        this.view = view;
    }

    /**
     * The primary subscription is told whether a secondary one exists before the secondary is
     * subscribed on its own. The view refresh only happens while the screen has a host activity.
     */
    public void subscribe() {
        if (primarySubscription != null) {
            dataSource.subscribe(primarySubscription, secondarySubscription != null);
        }
        if (secondarySubscription != null) {
            dataSource.subscribe(secondarySubscription);
        }
        ComponentLocator.getActivityProvider().addSubscription(screen);
        if (screen.getHost() != null) {
            view.onRefreshRequested();
        }
        LogUtils.logValue("OptionChain subscribed", true);
    }

    /**
     * Cancels the request for each key recorded by sendRequest, detaches both state subscriptions
     * and clears the page requests.
     */
    public void unsubscribe() {
        TradingControl tc = TradingControl.getInstance();
        for (String key : subscribedKeys) {
            tc.cancelRequest(key);
        }
        if (primarySubscription != null) {
            dataSource.unsubscribe(primarySubscription, secondarySubscription != null);
        }
        if (secondarySubscription != null) {
            dataSource.unsubscribe(secondarySubscription);
        }
        displayState.resetAllRequests();

        // Clearing the fail action lets the next onResume send the chain request again when no
        // expiries are loaded.
        failAction = null;

        LogUtils.logValue("OptionChain unsubscribed", true);
    }

    /** Schedules delayed screen refresh */
    public void scheduleRefresh() {
        WorkerSubsystem.getInstance().post(refreshTask);
    }

    /**
     * Whether exchange changed
     */
    public boolean setExchange(String newExchange) {
        // Returns whether the exchange changed. For example, with no exchange chosen and choices
        // [A, B], the old exchange counts as A. Then setExchange(A) returns false and sends
        // nothing, while setExchange(B) deactivates the selection, resets the pages, stores B,
        // sends a new chain request and saves B for this underlying.
        boolean exchangeChanged = false;
        String oldExchange = exchange;
        if (LogUtils.isEmpty(oldExchange) && !exchangeChoices.isEmpty()) {
            oldExchange = exchangeChoices.getString(0);
        }
        if (!LogUtils.equalsValue(oldExchange, newExchange)) {
            active = false;
            refreshDisplay();
            displayState.reset();

            exchange = newExchange;
            // The field is assigned before the request because requestOptionChain reads the
            // exchange from it.
            requestOptionChain();
            saveExchange(underlyingKey, newExchange);

            exchangeChanged = true;
        }
        return exchangeChanged;
    }

    /** Reads the option chain filter settings and resets the display when they changed, unless skipReset is set. */
    public void restoreSettings(boolean skipReset) {
        // Without current user settings nothing is read and every field keeps its value.
        PersistentSettings pSettings = UserPersistentStorage.current();
        if (pSettings == null) {
            return;
        }

        Map<String, String> optionChainSettings = pSettings.optionChainSettings();
        Map<String, String> underlyingSettings = pSettings.underlyingSettings(underlyingKey);

        String newStrikes = optionChainSettings.get("STRIKES");
        // A stored value that matches a known filter option is replaced by that option's key. An
        // unknown value is kept as stored, and an empty one becomes null.
        if (LogUtils.isNotEmpty(newStrikes)) {
            ChainFilterOption strikeOption = ChainFilterOption.findOption("STRIKES", newStrikes);
            if (strikeOption != null) {
                newStrikes = strikeOption.getKey();
            }
        } else {
            newStrikes = null;
        }

        String newStandardDeviation = optionChainSettings.get("STANDARD_DEVIATION");
        if (LogUtils.isNotEmpty(newStandardDeviation)) {
            ChainFilterOption strikeOption = ChainFilterOption.findOption("STANDARD_DEVIATION", newStandardDeviation);
            if (strikeOption != null) {
                newStandardDeviation = strikeOption.getKey();
            }
        } else {
            newStandardDeviation = null;
        }

        String newTimePeriod = underlyingSettings.get("TIME_PERIOD");
        String newTradingClass = underlyingSettings.get("TRADING_CLASS");
        String newDisplay = optionChainSettings.get("DISPLAY");

        boolean settingsChanged = false;

        // Null-aware comparison. For example, strikes "10" and a new null value counts as a
        // change, both null does not, and "10" against "10" does not.
        if ((strikes != null && newStrikes == null) || (newStrikes != null && !newStrikes.equals(strikes))) {
            strikes = newStrikes;
            settingsChanged = true;
        }

        if ((standardDeviation != null && newStandardDeviation == null) || (newStandardDeviation != null && !newStandardDeviation.equals(standardDeviation))) {
            standardDeviation = newStandardDeviation;
            settingsChanged = true;
        }

        if ((timePeriod != null && newTimePeriod == null) || (newTimePeriod != null && !newTimePeriod.equals(timePeriod))) {
            timePeriod = newTimePeriod;
            settingsChanged = true;
        }

        if ((tradingClass != null && newTradingClass == null) || (newTradingClass != null && !newTradingClass.equals(tradingClass))) {
            tradingClass = newTradingClass;
            settingsChanged = true;
        }

        // A DISPLAY change never sets settingsChanged, so it does not trigger the reset below. A
        // null value parses to false.
        if (((exchangeFilter != null && newDisplay == null) || (newDisplay != null && !newDisplay.equals(display)))) {
            display = Boolean.parseBoolean(newDisplay);
        }

        // The reset sets expiries to null, so the next onResume sends the chain request again with
        // the new filters.
        if (settingsChanged && !skipReset) {
            active = false;
            refreshDisplay();
            displayState.reset();
            view.refreshPages();
            expiries = null;
            exchangeFilter = null;
        }
    }

    /** Loads last exchange saved for this underlying */
    private String loadExchange(final String key) {
        // In read-only state the exchange comes from the per-underlying user setting "exch".
        // Otherwise it comes from the static cache, which lives only as long as the process.
        if (TradingControl.getInstance().getReadOnlyState().isReadOnly()) {
            String exchange = null;
            PersistentSettings pSettings = UserPersistentStorage.current();
            if (pSettings != null) {
                exchange = pSettings.underlyingSettings(key).get("exch");
            }
            return exchange;
        }
        return exchangeCache.get(key);
    }

    /** Saves last exchange used for this underlying */
    private void saveExchange(final String key, final String value) {
        // Mirrors loadExchange. The per-underlying map is read, updated and written back so the
        // settings store sees the change.
        if (TradingControl.getInstance().getReadOnlyState().isReadOnly()) {
            final PersistentSettings pSettings = UserPersistentStorage.current();
            if (pSettings != null) {
                Map<String, String> map = pSettings.underlyingSettings(key);
                map.put("exch", value);
                pSettings.setUnderlyingSettings(key, map);
            }
        } else {
            exchangeCache.put(key, value);
        }
    }

    /** Sends option chain request to server along with subscribing specified listener for response */
    private void sendRequest(final ContractRequest contractRequest, final ContractListener listener) {
        // The key is recorded before the request is sent so that unsubscribe can cancel it even if
        // no reply has arrived yet.
        String key = FixTags.REQUEST_KEYS.keyOf(contractRequest);
        subscribedKeys.add(key);
        TradingControl.getInstance().request(contractRequest, listener);
    }

    /** Sends first option chain request to server for the underlying */
    private void requestOptionChain() {
        // A new chain load disallows the stock leg and lets the next leg details reply request it
        // again.
        legDetailsRequested = false;
        displayState.disallowStkLeg();

        final ContractListener listener = new InitialProcessor();
        final Bitmask fields = Bitmask.fromIndices(Arrays.asList(new Integer[]{ColumnIds.CHAIN}));
        final ContractRequest contractRequest = ContractRequest.create(underlyingKey, conidex, securityType, fields, null,
                exchange, timePeriod, tradingClass);
        sendRequest(contractRequest, listener);
        showBusy();
    }

    /** Loads the data or applies the loaded data and attaches the state listeners */
    public void onResume(final Activity host) {
        // After a failed chain request the fail action stays set, so no new request is sent until
        // unsubscribe clears it.
        if (expiries == null) {
            if (failAction == null) {
                requestOptionChain();
            }
        } else {
            Activity activity = screen.getHost();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The tracker is loaded here only if the reply arrived while no host was
                        // attached and applyInitialData could not show it.
                        if (!displayState.isLoaded()) {
                            displayState.load(expiries, futUnderlyings);
                        }
                        if (tryApplyToView()) {
                            view.onAuthCancelled();
                        }
                    } catch (Exception e) {
                        LogUtils.logError("initUi error: " + e, e);
                    }
                }
            });
        }

        // Both subscriptions must be set before onResume, because they are used here without null
        // checks; onPause relies on this in the same way.
        primarySubscription.setListener(view.getStateListener());
        primarySubscription.setSource(dataSource);

        secondarySubscription.setListener(view.getPricePanel());
        secondarySubscription.setSource(dataSource);
    }

    /** Detaches the state listeners and views */
    public void onPause(final Activity host) {
        primarySubscription.setListener(null);
        secondarySubscription.setListener(null);
        displayState.detachViews();
    }

    /**
     * Requests specified page's strikes from the server. Response updates page's display.
     */
    public void requestStrikes(final OptionChainPage page) {
        // The page's strikes are filtered by the stored STRIKES and STANDARD_DEVIATION settings;
        // both are null when nothing is stored.
        final Bitmask fields = Bitmask.fromIndices(Arrays.asList(new Integer[]{ColumnIds.CHAIN}));
        final ContractRequest contractRequest = ContractRequest.create(selection.buildComboSpec(), conidex, securityType, page.getExpiry(), fields, null,
                strikes, standardDeviation);
        sendRequest(contractRequest, new StrikesProcessor(page));
    }

    /** Requests put and calls option prices for specified page and specified strikes from the server. */
    public void requestLegDetails(final OptionChainPage page, final ObjectVector strikes) {
        // Sends two requests, one for calls and one for puts, and each reply updates the rows for
        // its own right.
        requestLegDetailsFor(page, strikes, Right.CALL);
        requestLegDetailsFor(page, strikes, Right.PUT);
    }

    private void requestLegDetailsFor(OptionChainPage page, ObjectVector strikes, Right right) {
        final Bitmask fields = bitmaskWithColumns(Arrays.asList(new Integer[]{ColumnIds.LEG_PRICES}));
        ContractRequest cr = ContractRequest.create(selection.buildComboSpec(), conidex, securityType, fields, null, page.getExpiry(), right, strikes);
        sendRequest(cr, new LegDetailsProcessor(page, strikes));
    }

    /** Requests the stock leg details. */
    private void requestStockLegDetails() {
        final Bitmask fields = bitmaskWithColumns(Arrays.asList(new Integer[]{ColumnIds.LEG_PRICES}));
        // The request uses the STOCK type instead of the chain's security type, with no expiry,
        // right or strikes, so it returns the underlying's stock leg.
        final ContractRequest cr = ContractRequest.create(selection.buildComboSpec(), conidex, SecType.STOCK.getCode(), fields, (Boolean) null, null, (Right) null,
                (ObjectVector) null);
        sendRequest(cr, new StockLegDetailsProcessor());
    }

    /** Initialize view page trackers with strikes / expiries and applies them to the view if there is a host */
    private void applyInitialData() {
        // The tracker is always loaded. The view is only filled while a host activity exists;
        // otherwise onResume fills it later.
        displayState.load(expiries, futUnderlyings);
        if (screen.getHost() != null) {
            tryApplyToView();
        }
    }

    /** Initializes view */
    private boolean tryApplyToView() {
        boolean result = false;
        Activity activity = screen.getHost();
        if (expiries != null && activity != null) {
            view.setDirectedExchangeSpinner(exchangeChoices);
            view.populateChains(expiries, callStrikes, putStrikes, exchangeFilter);
            refreshSelectedExpiry();
            result = true;
        }
        return result;
    }

    /** Selects either the selected expiry, if it is known, or the regular expiry */
    private void refreshSelectedExpiry() {
        Activity activity = screen.getHost();
        if (activity == null) {
            return;
        }
        // Example: expiries [A, B] with a selected expiry C shows the regular expiry, while a
        // selected expiry B is kept. In both cases the field is cleared afterwards.
        String baseSelectedExpiry = expiries.contains(selectedExpiry) ? selectedExpiry : regularExpiry;
        selectedExpiry = null;

        // display corresponding page with expiry picker
        view.setSelectedExpiry(baseSelectedExpiry);

        view.onRefreshRequested();

        // The tracker must have a current page here, since its view is refreshed without a null
        // check.
        OptionChainPage page = displayState.getCurrentPage();
        page.refreshView();
    }

    /**
     * Switches the market data source to the given key.
     */
    public void changeExchange(final String exchange) {
        // A null key or the current one changes nothing. Otherwise both subscriptions are moved
        // from the old market record to the one for the new key, and the new key is remembered.
        if (exchange != null && !exchange.equals(initialKey)) {
            if (primarySubscription != null) {
                dataSource.unsubscribe(primarySubscription, secondarySubscription != null);
            }
            if (secondarySubscription != null) {
                dataSource.unsubscribe(secondarySubscription);
            }
            dataSource = TradingControl.getInstance().marketRecord(exchange);
            if (primarySubscription != null) {
                dataSource.subscribe(primarySubscription, secondarySubscription != null);
            }
            if (secondarySubscription != null) {
                dataSource.subscribe(secondarySubscription);
            }
            initialKey = exchange;
        }
    }

    /** Adds specified legs to watchlist. */
    protected abstract void addContractsToWatchlist(final ContractSelection[] contractSelection);

    /**
     * Handle option chain single leg selection or deselection.
     *
     * @param optionChainSelectedLeg user has selected the leg or deselected
     */
    public boolean updateSelection(final OptionChainLegData ocld, final Right right, final String legId,
                                   final boolean optionChainSelectedLeg) {
        // The emptiness before the toggle is kept so the combo options are only shown or hidden
        // when the selection switches between empty and non-empty.
        final boolean wasEmpty = selection.isEmpty();
        final boolean result = selection.toggleLeg(ocld, right, legId,
                active,
                optionChainSelectedLeg);
        if (result) {
            // A leg without a strike is the stock leg, which is not tied to one row, so the whole
            // display is refreshed.
            if (ocld.hasNoStrike()) {
                displayState.refresh();
            }
        }

        if (selection.isEmpty() != wasEmpty) {
            refreshViewState();
        }
        return result;
    }

    /**
     * Updates the view for a non-empty inactive selection or otherwise.
     */
    private void refreshViewState() {
        // The combo options are shown only for a non-empty selection while no strategy is active;
        // every other case hides them.
        if (screen.getHost() != null) {
            if (!selection.isEmpty() && !active) {
                view.showComboOptions();
            } else {
                view.hideComboOptions();
            }
        }
    }

    /**
     * Whether the selected expiry changed
     */
    public boolean setSelectedExpiry(final String selectedExpiry) {
        boolean changed = false;
        // Returns true only when the value differs, with null compared as a value.
        if (!LogUtils.equalsValue(this.selectedExpiry, selectedExpiry)) {
            this.selectedExpiry = selectedExpiry;
            changed = true;
        }
        return changed;
    }

    /**
     * Without a host the task runs at once on the calling thread; with one it goes to the
     * activity's UI thread.
     */
    private void runOnUi(final Runnable task) {
        Activity activity = screen.getHost();
        if (activity == null) {
            task.run();
        } else {
            activity.runOnUiThread(task);
        }
    }

    /** Updates activity screen state when activity is active / not active. */
    public boolean setActive(final boolean active) {
        // Without a host nothing changes and the current state is returned.
        if (screen.getHost() == null) {
            return this.active;
        }

        this.active = active;
        displayState.setBusy(this.active);
        // The page tracker, the selected legs and the compact mode all follow the new state before
        // the strategy builder is opened or closed.
        selection.resetLegs(this.active);

        view.setCompactMode(this.active);

        if (this.active) {
            view.hideComboOptions();
            view.showStrategyBuilder();
        } else {
            view.closeStrategyBuilder();
            refreshViewState();
        }
        return this.active;
    }

    /** Returns row data provider which should be attached to the screen */
    public OptionChainRow getDataProvider() {
        // Built once. Prices count as available when the availability is known and is neither
        // delayed nor frozen, or when no user is logged in. For delayed or frozen data the stored
        // availability for the record's sec type and listing exchange decides, and a missing venue
        // or sec type gives no prices.
        if (dataProvider == null) {
            dataProvider = new OptionChainRow(null);
            String availability = dataSource.availability();
            boolean dataExists = false;
            if (availability != null) {
                if (!MarketDataAvailability.isDelayedOrFrozen(availability) || !ComponentLocator.isLoggedIn()) {
                    dataExists = true;
                } else {
                    String venue = dataSource.listingExchange();
                    String secType = dataSource.secType();
                    if (LogUtils.isNotEmpty(venue) && LogUtils.isNotEmpty(secType)) {
                        final DataAvailabilityPersistentItem mdstDate = ComponentLocator.getStorage().validateCredentials(secType, venue);
                        dataExists = mdstDate != null && mdstDate.isAvailable();
                    }
                }
            }
            // Both the disabled and the enabled variant of the row get the label, and the prices
            // and status when they are available.
            updateDataProvider(true, dataExists);
            updateDataProvider(false, dataExists);
        }
        return dataProvider;
    }

    private void updateDataProvider(boolean disabled, boolean dataExists) {
        dataProvider.setLabel(underlyingKey, disabled);
        if (dataExists) {
            dataProvider.bid(dataSource.bid(), disabled);
            dataProvider.ask(dataSource.ask(), disabled);
            dataProvider.setStatus(dataSource.status(), disabled);
        }
    }

    /** Requests the complete combo for the watchlist */
    public void submitCombo() {
        // Progress is shown before sending; the reply handler posts refreshTask, which clears it.
        final ContractRequest contractRequest = ContractRequest.create(selection.buildCompleteComboSpec(), bitmaskWithColumns(Collections.<Integer>emptyList()));
        showBusy();
        sendRequest(contractRequest, new CompleteComboProcessor());
    }

    /** Requests the complete combo and opens the order screen */
    public void submitComboOrder() {
        final ContractRequest contractRequest = ContractRequest.create(selection.buildCompleteComboSpec(), bitmaskWithColumns(Collections.<Integer>emptyList()));
        showBusy();
        sendRequest(contractRequest, new CompleteComboOrderProcessor());
    }

    /**
     * Columns of the option chain layout plus the given ones.
     */
    private static Bitmask bitmaskWithColumns(final List<Integer> subSet) {
        // The layout's columns are copied into a new list, so appending the extra columns leaves
        // the list returned by columnIds() unchanged.
        final ArrayList<Integer> columns = new ArrayList<Integer>(BaseLayoutManager.getOptionChainLayout().columnIds());
        if (!LogUtils.isNullOrEmpty(subSet)) {
            columns.addAll(subSet);
        }
        return Bitmask.fromIndices(columns);
    }

    /**
     * Stores the failed combo key and the action the screen should take. The posted refresh clears
     * the busy state and hides the progress.
     */
    private void finishRequest(final String tmpComboKey, FailAction action) {
        comboKey = tmpComboKey;
        failAction = action;
        if (screen.getHost() != null) {
            view.onRefreshRequested();
        }
        WorkerSubsystem.getInstance().post(refreshTask);
    }

    /** Hook for subclasses, called when a response was handled */
    protected void onRequestFinished(final String key) {}

    /**
     * The first chain request picks CLOSE_SCREEN or OPEN_SETTINGS; every other failure uses
     * NOTHING.
     */
    public static enum FailAction {NOTHING, CLOSE_SCREEN, OPEN_SETTINGS}

    private void clearStockPending() {
        stockLegPending = false;
        displayState.disallowStkLeg();
    }

    /**
     * For a stock-like security the stock leg becomes usable and the builder panels are hidden.
     * Otherwise the stock leg stays disallowed.
     */
    private void resolveStockLegs() {
        if (isStockSecurity()) {
            stockLegPending = false;
            view.hideBuilderPanels();
        } else {
            clearStockPending();
        }
    }

    private boolean isStockSecurity() {
        return SecType.fromCode(securityType) == SecType.OPTION ||
                SecType.fromCode(securityType) == SecType.STOCK;
    }

    /**
     * Handles the reply to the first chain request, which fills the fields the view needs;
     * onLegQuantity is the failure path.
     */
    private final class InitialProcessor extends ContractListener {
        @Override
        public void onSingleLeg(final String tmpComboKey, final String tmpExpiries, final String tmpCallStrikes, final String tmpPutStrikes,
                                final String tmpRegularExpiry, final String tmpExchangeChoices,
                                final String tmpExchangeFilter, final String tmpFutUnderlyings) {
            // The refresh is posted first, so the busy state clears even if applying the data
            // fails.
            WorkerSubsystem.getInstance().post(refreshTask);
            LogUtils.logRecord("InitialProcessor.onInitialResponse() comboKey=" + tmpComboKey + ", expiries=" + tmpExpiries + ", regularExpiry=" + tmpRegularExpiry +
                    ", exchangeChoices=" + tmpExchangeChoices + ", futUnderlyings=" + tmpFutUnderlyings);

            selection.setComboSpec(tmpComboKey);
            // In read-only state the expiry and filter lists are split with a different separator
            // than ';'.
            expiries = StringUtils.splitToVector(tmpExpiries, TradingControl.getInstance().getReadOnlyState().isReadOnly() ? "" : ";");
            callStrikes = tmpCallStrikes != null ? StringUtils.splitToVector(tmpCallStrikes, "") : null;
            putStrikes = tmpPutStrikes != null ? StringUtils.splitToVector(tmpPutStrikes, "") : null;
            regularExpiry = tmpRegularExpiry;
            exchangeChoices = StringUtils.splitToVector(LogUtils.orEmpty(tmpExchangeChoices), ";");
            exchangeFilter = StringUtils.splitToVector(tmpExchangeFilter, TradingControl.getInstance().getReadOnlyState().isReadOnly() ? "" : ";");
            futUnderlyings = tmpFutUnderlyings != null ? StringUtils.splitToVector(tmpFutUnderlyings, "") : null;

            runOnUi(new Runnable() {
                public void run() {
                    try {
                        applyInitialData();
                    } catch (Exception e) {
                        LogUtils.logError("initExpiries error: " + e, e);
                    }
                }
            });
        }

        @Override
        public void onLegQuantity(final String tmpComboKey, final int tmpReason) {
            LogUtils.logFailure("InitialProcessor.fail() string=" + tmpComboKey);
            // A reason code of 1 leads the screen to its settings; any other code closes it.
            finishRequest(tmpComboKey, 1 != tmpReason ? FailAction.CLOSE_SCREEN : FailAction.OPEN_SETTINGS);
        }
    }

    /**
     * Loads one page's strikes into its rows when the reply arrives. A failure only records the
     * combo key.
     */
    private final class StrikesProcessor extends ContractListener {
        private OptionChainPage target;

        public StrikesProcessor(final OptionChainPage target) {
            this.target = target;
        }

        @Override
        public void onLegQuantity(final String tmpComboKey, final int tmpReason) {
            LogUtils.logFailure("StrikesProcessor.fail() string=" + tmpComboKey);
            finishRequest(tmpComboKey, FailAction.NOTHING);
        }

        @Override
        public void onComboLegs(final String tmpComboKey, final String tmpExpiries, final String tmpRights, final String tmpCallStrikes,
                                final String tmpPutStrikes, final String tmpAtmStrike, final String tmpDesc1, final String tmpDesc2) {
            LogUtils.logRecord("StrikesProcessor.onStrikesResponse() comboKey=" + tmpComboKey + ", expiries=" + tmpExpiries + ", rights=" + tmpRights +
                    ", callStrikes=" + tmpCallStrikes + ", putStrikes=" + tmpPutStrikes + ", atmStrike=" + tmpAtmStrike + ", desc1=" + tmpDesc1 +
                    ", desc2=" + tmpDesc2);
            runOnUi(new Runnable() {
                public void run() {
                    target.load(tmpComboKey, tmpCallStrikes, tmpPutStrikes, tmpAtmStrike);
                    // If the page's underlying symbol differs from the current data source key,
                    // market data is switched to it.
                    changeExchange(target.getUnderlyingSymbol());
                }
            });
        }
    }

    /**
     * Attaches received call or put leg contracts to the rows of the given page.
     */
    private final class LegDetailsProcessor extends ContractListener {
        private final OptionChainPage target;
        private final ObjectVector conids;

        public LegDetailsProcessor(final OptionChainPage target, final ObjectVector conids) {
            this.target = target;
            this.conids = conids;
        }

        @Override
        public void onLegContracts(final String tmpComboKey, final String tmpExpiries, final String tmpCallStrikes,
                                   final String right,
                                   final LegContractsReply simpleContracts) {
            LogUtils.logRecord("LegDetailsProcessor.onLegDetailsResponse() comboKey=" + tmpComboKey +
                    ", expiries=" + tmpExpiries + ", callStrikes=" + tmpCallStrikes + ", right=" + right +
                    ", simpleContracts=" + simpleContracts);
            runOnUi(new Runnable() {
                public void run() {
                    // The right name in the reply decides whether the call side or the put side of
                    // the rows is updated.
                    target.updateRows(Right.isCallName(right), simpleContracts.getContracts());
                }
            });

            // Runs on the reply's thread and not on the UI thread, so the flag is set right away
            // before the request goes out.
            if (!legDetailsRequested) {
                legDetailsRequested = true;
                // the stock leg is requested only once
                requestStockLegDetails();
            }
        }

        @Override
        public void onLegQuantity(final String tmpComboKey, final int tmpReason) {
            LogUtils.logFailure("LegDetailsProcessor.fail() string=" + tmpComboKey);
            // Rows whose strike was in the failed request have their received state toggled, and
            // the failure is recorded without a screen action.
            for (OptionChainRow row : target.getRows()) {
                if (conids.contains(row.getStrike())) {
                    row.toggleReceived();
                }
            }
            finishRequest(tmpComboKey, FailAction.NOTHING);
        }
    }

    /**
     * Applies the received stock leg to the row data provider.
     */
    private final class StockLegDetailsProcessor extends ContractListener {

        public StockLegDetailsProcessor() {
        }

        @Override
        public void onLegContracts(String tmpComboKey, String tmpExpiries, String tmpCallStrikes, String right,
                                   LegContractsReply simpleContracts) {
            // The pending state is settled before the contracts are checked, so an empty reply
            // still ends the wait.
            resolveStockLegs();

            LogUtils.logRecord("StockLegDetailsProcessor.onLegDetailsResponse() comboKey=" + tmpComboKey +
                    ", expiries=" + tmpExpiries + ", callStrikes=" + tmpCallStrikes + ", right=" + right +
                    ", simpleContracts=" + simpleContracts);
            if (!simpleContracts.isEmpty()) {
                // Both the disabled and the enabled variant of the data provider row get the leg's
                // data.
                LegContractDescription sc = pickStockLeg(simpleContracts.getContracts());
                OptionChainRow row = getDataProvider();
                OptionChainPage.applyRowData(row, sc, true);
                OptionChainPage.applyRowData(row, sc, false);
            }
            onRequestFinished("onLegDetailsResponse");
        }

        /** Picks the leg matching the underlying, otherwise the first one */
        private LegContractDescription pickStockLeg(ObjectVector simpleContracts) {
            // Example: for contracts [X, Y] where Y's leg conid equals the underlying key, Y is
            // returned. With no match, or with only one contract, X is returned. The caller makes
            // sure the list is not empty.
            LegContractDescription sc = (LegContractDescription) simpleContracts.get(0);
            if (simpleContracts.size() > 1) {
                for (int i = 0; i < simpleContracts.size(); i++) {
                    LegContractDescription next = (LegContractDescription) simpleContracts.get(i);
                    if (LogUtils.equalsIgnoreEmpty(next.getLegConid(), underlyingKey)) {
                        if (LogUtils.isVerbose()) {
                            LogUtils.logRecord(String.format("OptionChainSubscriptionLogic.StockLegDetailsProcessor: received more that one STK legs %s, using %s based on original conidex",
                                    simpleContracts, next.getLegConid()));
                        }
                        return next;
                    }
                }
            }
            return sc;
        }

        @Override
        public void onLegQuantity(String tmpComboKey, int tmpReason) {
            LogUtils.logRecord("StockLegDetailsProcessor.fail() string=" + tmpComboKey);
            // On failure the stock leg is disallowed on the UI thread.
            runOnUi(new Runnable() {
                public void run() {
                    clearStockPending();
                }
            });
        }
    }

    /**
     * Handles the complete combo response for the watchlist.
     */
    private final class CompleteComboProcessor extends ContractListener {
        public CompleteComboProcessor() {
        }

        @Override
        public void onLegPrices(final String tmpComboKey, final String tmpExpiries, final String tmpDesc3, final String tmpDesc4, final String right, final String tmpComboMultiplier) {
            LogUtils.logMessage("CompleteComboProcessor.onValidCombo: desc3=" + tmpDesc3 + ", desc4=" + tmpDesc4
                    + ", comboMultiplier=" + tmpComboMultiplier);
            // The refresh is posted before the combo is handed on, so the busy state clears even
            // if adding it to the watchlist fails.
            WorkerSubsystem.getInstance().post(refreshTask);
            runOnUi(new Runnable() {
                public void run() {
                    onComboResolved(tmpComboKey, tmpExpiries, tmpDesc3);
                }
            });
        }

        @Override
        public void onLegQuantity(final String tmpComboKey, final int tmpReason) {
            LogUtils.logFailure("CompleteComboProcessor() string=" + tmpComboKey);
            WorkerSubsystem.getInstance().post(refreshTask);
            finishRequest(tmpComboKey, FailAction.NOTHING);
        }
    }

    /**
     * Handles the complete combo response by opening the order screen.
     */
    private final class CompleteComboOrderProcessor extends ContractListener {
        public CompleteComboOrderProcessor() {
        }

        @Override
        public void onLegPrices(final String tmpComboKey, final String tmpExpiries, final String tmpDesc3, final String tmpDesc4, final String right, final String tmpComboMultiplier) {
            LogUtils.logMessage("CompleteComboProcessor.onValidCombo:" + "desc3=" + tmpDesc3 + "," + "desc4=" + tmpDesc4
                    + "," + "comboMultiplier=" + tmpComboMultiplier);
            WorkerSubsystem.getInstance().post(refreshTask);
            runOnUi(new Runnable() {
                public void run() {
                    // The resolved combo becomes a BAG contract for the order screen, described by
                    // the two descriptions from the reply.
                    final ContractSelection orderContract = new ContractSelection(tmpComboKey, conidex, null, SecType.BAG.getCode(), null,
                            null, conidex, null, tmpDesc3, tmpDesc4, null);
                    Activity activity = screen.getHost();
                    if (activity == null) {
                        return;
                    }

                    Intent intent = new Intent(activity, ComponentLocator.activityClasses().orderActivity());
                    intent.putExtra("atws.contractdetails.data", orderContract);
                    // The order screen opens with no size and the buy side preset.
                    intent.putExtra("atws.act.contractdetails.orderSize", 0);
                    intent.putExtra("atws.act.contractdetails.orderSide", 'B');
                    activity.startActivity(intent);
                }
            });
        }

        @Override
        public void onLegQuantity(final String tmpComboKey, final int tmpReason) {
            LogUtils.logFailure("CompleteComboOrderProcessor() string=" + tmpComboKey);
            WorkerSubsystem.getInstance().post(refreshTask);
            finishRequest(tmpComboKey, FailAction.NOTHING);
        }

    }

    /**
     * Wraps the combo key and description in a BAG selection and gives it to the subclass to add
     * to the watchlist.
     */
    private void onComboResolved(String tmpComboKey, String tmpExpiries, String tmpDesc3) {
        addContractsToWatchlist(new ContractSelection[]{new ContractSelection(tmpComboKey, conidex, null, SecType.BAG.getCode(), null,
                null, conidex, null, tmpDesc3, null, null)});
    }

    /**
     * Opens the details of the most recently selected leg only; an empty selection only logs the
     * failure.
     */
    public void viewQuoteDetails() {
        if (getSelection().isEmpty()) {
            LogUtils.logFailure("'viewQuoteDetails' failed since no selected legs.");
        } else {
            final List<OptionChainSelectedLeg> legs = getSelection().getLegs();
            final OptionChainSelectedLeg lastLeg = legs.get(legs.size() - 1);
            // legs without strike use STK
            final SecType secType = lastLeg.getLegData().hasNoStrike() ? SecType.STOCK : SecType.fromCode(securityType);
            final ContractSelection[] contractSelection = new ContractSelection[]{
                new ContractSelection(lastLeg.getLegData().getLegConid(), conidex, null, secType.getCode(),
                        null, null, null, null, null, null, null)};

            Activity activity = screen.getHost();
            if (activity != null) {
                Intent intent = new Intent(activity, ComponentLocator.activityClasses().contractDetailsActivity());
                intent.putExtra("atws.contractdetails.data", contractSelection[0]);
                activity.startActivity(intent);
            }
        }
    }

    public void placeOrder() {
        if (getSelection().isEmpty()) {
            LogUtils.logFailure("'order' failed since no selected legs.");
        } else {

            final List<OptionChainSelectedLeg> legs = getSelection().getLegs();
            final OptionChainSelectedLeg lastLeg = legs.get(legs.size() - 1);
            // legs without strike use STK
            final SecType secType = lastLeg.getLegData().hasNoStrike() ? SecType.STOCK : SecType.fromCode(securityType);
            final ContractSelection[] contractSelection = new ContractSelection[]{
                    new ContractSelection(lastLeg.getLegData().getLegConid(), conidex, null, secType.getCode(),
                            null, null, null, null, null, null, null)
            };

            Activity activity = screen.getHost();
            if (activity != null) {
                // SELL is pre-selected if the leg was selected for selling, otherwise BUY
                OrderSide side = lastLeg.getLegData().getSelectedSide();
                // Any side other than SELL, including null, presets the buy side.
                char orderSide = OrderSide.SELL.equals(side) ? side.code() : 'B';

                final Intent intent = new Intent(activity, ComponentLocator.activityClasses().orderActivity());
                intent.putExtra("atws.contractdetails.data", contractSelection[0]);
                intent.putExtra("atws.act.contractdetails.orderSize", 0);
                intent.putExtra("atws.act.contractdetails.orderSide", orderSide);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Each selected leg goes to the watchlist with its leg conid only, in selection order.
     */
    public void addSelectedToWatchlist() {
        if (getSelection().isEmpty()) {
            LogUtils.logFailure("'addToWatchlist' failed since no selected legs.");
        } else {
            final List<OptionChainSelectedLeg> legs = getSelection().getLegs();
            final ContractSelection[] contractSelection = new ContractSelection[legs.size()];
            for (int i = 0; i < legs.size(); i++) {
                final OptionChainSelectedLeg leg = legs.get(i);
                contractSelection[i] = new ContractSelection(leg.getLegData().getLegConid(), null, null, null, null, null, null, null, null, null, null);
            }
            addContractsToWatchlist(contractSelection);
        }
    }

    /**
     * Resets the busy state of the display and the legs when the selection is not empty and not active.
     */
    public void refreshDisplay() {
        // Acts only when legs are selected while no strategy is active. Since active is false
        // here, the display, the legs and the compact mode are all turned off.
        if (!selection.isEmpty() && !active) {
            displayState.setBusy(active);
            selection.resetLegs(active);
            if (screen.getHost() != null) {
                view.setCompactMode(active);
            }
            OptionChainPage page = displayState.getCurrentPage();
            page.refreshView();
        }
    }
}
