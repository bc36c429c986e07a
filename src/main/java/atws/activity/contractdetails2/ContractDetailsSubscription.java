/*
 * Keeps the per-contract state of the contract details screen across activity recreation. It owns
 * a chart presenter as its state holder, a live orders model, and child subscriptions for news,
 * reports, position, trades, calendar and keyed sections. Binding, unbinding and unregistering the
 * activity go through start/stop/releaseActivityResources, which attach the contractData listener
 * and show or tear down child views. subscribe starts market data into contractData, shows live
 * orders, registers in AppRegistry and then subscribes the children; unsubscribe reverses these
 * steps. Research HTML, TipRanks availability and combo close legs are fetched or parsed on demand
 * and passed to the host through onResearchLoaded or an order intent.
 */
package atws.activity.contractdetails2;

import app.LogUtils;
import app.ThrottledLogger;
import app.order.OrdersCommand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.calendar.CalendarWebApp;
import atws.activity.funds.MFundsWebDrvPage;
import atws.activity.orders.OrderEditActivity;
import atws.activity.performance.PerformanceDetailsSubscription;
import atws.activity.tipranks.TipRanksUrlFormer;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.ActivityStateHolder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartPresenter;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.liveorders.LiveOrdersData;
import atws.shared.activity.options.ContractSelection;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.lang.ResourceLookup;
import atws.shared.state.StateHolder;
import atws.shared.state.StateListener;
import atws.shared.news.NewsSubscription;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.ui.table.BoundTableAdapter;

import contract.ComboContract;
import contract.ContractDetails;
import contract.ContractDetailsCallback;
import contract.FieldReader;
import contract.ResearchCommand;
import contract.ResearchDataCommand;
import contract.ResearchListener;
import contract.SecType;

import marketdata.Bitmask;
import marketdata.ColumnIds;
import marketdata.Flags;

import messages.Message2;

import pricing.MarketRecord;
import pricing.TradingControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractDetailsSubscription extends ActivityStateHolder<ContractDetailsActivity2, ComboContract, MarketRecord> {

    private static final ThrottledLogger LOG = new ThrottledLogger("ContractDetailsSubscription2: ");
    private final MarketRecord contract;
    /**
     * Defaults to the news page; the constructor replaces it with the page taken from the intent
     * extra.
     */
    private ContractDetailsActivity2.ContractPage pageType = ContractDetailsActivity2.ContractPage.PAGE_NEWS;
    /**
     * Passed as the second argument to contract.unsubscribe and then reset; openComboOrder sets it
     * before launching the order editor, so it affects only the next unsubscribe.
     */
    private boolean subscribed2;
    private DetailsTab newsSection;
    private UnderlyingRelatedTab reportsSection;
    /**
     * Receives the contract's market data events. It must be set through setContractData before
     * binding or subscribing, because start/stopActivityResources and subscribe dereference it.
     */
    private StateHolder contractData;
    /**
     * Field ids for the live orders model; each model gets its own ArrayList copy of this
     * fixed-size list.
     */
    private static final List<Integer> SUBSCRIBED_FIELDS = Arrays.asList(new Integer[] {
            ColumnIds.FIELD_14,
            ColumnIds.FIELD_15,
            ColumnIds.FIELD_16,
            ColumnIds.FIELD_19,
            ColumnIds.FIELD_48,
            ColumnIds.FIELD_51,
    });
    /**
     * Last research answer, or the failure reason wrapped in HTML; the host reads it after
     * onResearchLoaded.
     */
    private String researchHtml;

    /**
     * One section subscription per key, each also added as a child; clearSections empties it so
     * the next getSection builds fresh sections.
     */
    private Map<String, SectionSubscriptionBase> sectionCache = new HashMap<String, SectionSubscriptionBase>();
    /**
     * Set by either answer to the bond/bill details request, so later subscribe calls stop asking;
     * until an answer arrives, each subscribe sends the request again.
     */
    private boolean supportRequested = false;
    private LiveOrdersData liveOrders;
    /**
     * Null until the TipRanks support answer is parsed; the three flag getters below report false
     * while it is null.
     */
    private TipRanksUrlFormer.Availability tipRanksSupport;
    /**
     * conidEx most recently parsed, so parseConidEx skips the JSON work when it gets the same
     * string again.
     */
    private String lastConidEx;
    /**
     * Value of the CLSC key (comboPutClose holds CLSP); empty when the key is absent, and null
     * after an empty conidEx.
     */
    private String comboCallClose;
    private String comboPutClose;

    private PerformanceDetailsSubscription positionSection;
    private MFundsWebDrvPage tradesSection;
    private CalendarWebApp calendarSection;

    public LiveOrdersData getLiveOrders() {
        return liveOrders;
    }

    public LiveOrdersData liveOrders() {
        return liveOrders;
    }

    ContractDetailsActivity2.ContractPage page() {
        return pageType;
    }

    void setPage(ContractDetailsActivity2.ContractPage page) {
        pageType = page;
    }

    String researchHtml() {
        return researchHtml;
    }

    public DetailsTab news() {
        return newsSection;
    }

    UnderlyingRelatedTab reports() {
        return reportsSection;
    }

    public ChartPresenter<ContractDetailsActivity2> chartPresenter() {
        return getActivityDelegate();
    }

    /**
     * The subscription of the section with the given key, made once per key.
     */
    public SectionSubscriptionBase createSubscription(Activity activity, String key) {
        return getSection(activity, key);
    }

    /**
     * True when this subscription serves the given contract, so a recreated screen of the same
     * contract can take it over.
     */
    public boolean matches(MarketRecord record) {
        return record != null && LogUtils.areEqual((Object) record.conidEx(), (Object) contract.conidEx());
    }

    /**
     * Requests all data again for new section views.
     */
    public void restart() {
        resubscribe();
    }

    public void resetSections() {
        clearSections();
    }

    StateHolder getContractData() {
        return contractData;
    }

    void setChildrenSubscribed(boolean subscribed2) {
        this.subscribed2 = subscribed2;
    }

    ContractDetailsActivity2.ContractPage getPageType() {
        return pageType;
    }

    String getResearchHtml() {
        return researchHtml;
    }

    /**
     * Returns the loaded TipRanks supported flag, or false while no availability is loaded.
     */
    boolean onDisconnected() {
        return (tipRanksSupport != null && tipRanksSupport.supported);
    }

    /**
     * Returns the loaded TipRanks summary flag, or false while no availability is loaded.
     */
    boolean getPriceLadder() {
        return (tipRanksSupport != null && tipRanksSupport.summary);
    }

    /**
     * Returns the loaded TipRanks detailed flag, or false while no availability is loaded.
     */
    boolean isTipRanksSupported() {
        return (tipRanksSupport != null && tipRanksSupport.detailed);
    }

    public ComboContract getContract() {
        return contract.getContract();
    }

    public String getContractDescription() {
        // Null-safe for both a missing record and missing details; it returns the underlying of
        // the details.
        ContractDetails details = (contract != null ? contract.getContractDetails() : null);
        return (details != null ? details.getUnderlying() : null);
    }

    public DetailsTab getNewsSection() {
        return newsSection;
    }

    UnderlyingRelatedTab getReportsSection() {
        return reportsSection;
    }

    void setContractData(StateHolder data) {
        this.contractData = data;
    }

    /**
     * Looks the key up in the cache. On a miss it builds a RelatedPositionsController for the
     * RELATED_POS key, an UnderlyingSubscriptionSection for UNDERLYING, and otherwise an anonymous
     * section that reports the key itself. The new section is cached and added as a child once, so
     * a second call with the same key returns the same object without adding another child.
     */
    public SectionSubscriptionBase getSection(Activity activity, final String key) {
        SectionSubscriptionBase section = sectionCache.get(key);
        if (section == null) {
            if (CdSectionWrapperId.RELATED_POS.getName().equals(key)) {
                section = new RelatedPositionsController(activity);
            } else if (CdSectionWrapperId.UNDERLYING.getName().equals(key)) {
                section = new UnderlyingSubscriptionSection(activity);
            } else {
                section = new SectionSubscriptionBase(activity) {
                    @Override
                    protected String getSectionKey() {
                        return key;
                    }
                };
            }
            sectionCache.put(key, section);
            addChild(section);
        }
        return section;
    }

    public ChartPresenter<ContractDetailsActivity2> getActivityDelegate() {
        // The cast holds because newStateHolder below always creates a ChartPresenter.
        return (ChartPresenter<ContractDetailsActivity2>) getStateHolder();
    }

    @Override
    protected KeyedSubscriber<ContractDetailsActivity2, ComboContract, MarketRecord> newStateHolder() {
        return new ChartPresenter<ContractDetailsActivity2>(this, false, ChartView.ChartMode.chartTrader);
    }

    public static TradingControl getAppInstance() {
        return TradingControl.getInstance();
    }

    boolean isSameContract(MarketRecord another) {
        // Compares conids, whereas matches compares conidEx; another must not be null.
        return LogUtils.equalsNullSafe(contract.getConid(), another.getConid());
    }

    ContractDetailsSubscription(ContractDetailsActivity2 activity, final MarketRecord contract) {
        super(activity);

        this.contract = contract;

        // The presenter is keyed by the combo contract, with the market record as its parameter.
        ChartPresenter<ContractDetailsActivity2> delegate = getActivityDelegate();
        delegate.setKeyAndParam(contract.getContract(), contract);

        // The news tab exists only when the activity enables news; otherwise newsSection stays
        // null and news() returns null.
        if (activity.isNewsEnabled()) {
            newsSection = new DetailsTab();
            addChild((BaseSubscription) newsSection);
        }

        // Live orders for this contract. The overrides OR extra bits into the base flags, use the
        // NO_ORDERS text as the title, and give each instance a distinct storage key from the next
        // order command id.
        liveOrders = new LiveOrdersData(contract.getContract(), new ArrayList<Integer>(SUBSCRIBED_FIELDS)) {
            @Override
            protected long getFlags() {
                return super.getFlags() | 0x1800000L;
            }

            @Override
            public String getTitle() {
                return ResourceLookup.getString(R.string.NO_ORDERS);
            }

            @Override
            protected String getStorageKey() {
                return "cd" + OrdersCommand.nextCommandId();
            }
        };

        // The orders header (orders_label) follows the order count in updateEmptyState; the list has no footer.
        // Live orders are attached to the chart only for contracts the chart trader supports;
        // otherwise the object exists but is never shown.
        if (ChartTraderModel.isContractSupported(contract)) {
            delegate.setOrdersModel(liveOrders);
        }

        // If the subscription already registered for this state belongs to another conid, it is
        // unsubscribed before this one replaces it in the registry; one for the same contract is
        // left as is.
        ContractDetailsSubscription old = (ContractDetailsSubscription) AppRegistry.getSubscription(getState());
        if (old != null && !old.isSameContract(contract)) {
            // let's release old subscription
            old.setSubscribed(false);
        }

        AppRegistry.addSubscription(this);

        // Must exist before setPageType runs, because PAGE_REPORTS adds it as a child.
        reportsSection = new UnderlyingRelatedTab();
        // getExtras() must be non-null. A missing key reads as 0, so the first ContractPage is
        // chosen; a value outside the enum range throws ArrayIndexOutOfBoundsException.
        int forceResearch = activity.getIntent().getExtras().getInt("atws.contractdetails.research");
        LOG.logDebug("ContractDetailsSubscription() forceResearch=" + forceResearch);
        setPageType(ContractDetailsActivity2.ContractPage.values()[forceResearch]);
    }

    /**
     * Runs only for allowed product codes and a non-null contract. The section is created, added,
     * bound and subscribed on the first call only; later calls just update the full name.
     */
    public void initPositionSection() {
        if (PerformanceDetailsSubscription.isAllowed(contract.getProductCode())) {
            ComboContract contractDetails = contract.getContract();
            if (contractDetails != null) {
                boolean init = false;
                if (positionSection == null) {
                    positionSection = new PerformanceDetailsSubscription();
                    addChild(positionSection);
                    init = true;
                }
                positionSection.setFullName(contractDetails.getFullName());
                if (init) {
                    positionSection.bindActivity(getHost());
                    positionSection.setSubscribed(true);
                }
            }
        }
    }

    /**
     * Same create-once pattern as the position section, but with no product-code check: the full
     * name is updated on every call, while bind and subscribe happen only on creation.
     */
    public void initTradesSection() {
        ComboContract contractDetails = contract.getContract();
        if (contractDetails != null) {
            boolean init = false;
            if (tradesSection == null) {
                tradesSection = new MFundsWebDrvPage();
                addChild(tradesSection);
                init = true;
            }
            tradesSection.setFullName(contractDetails.getFullName());
            if (init) {
                tradesSection.bindActivity(getHost());
                tradesSection.setSubscribed(true);
            }
        }
    }

    /**
     * Same create-once pattern; the calendar receives the contract's full name through
     * setConidExchange.
     */
    public void initCalendarSection() {
        ComboContract contractDetails = contract.getContract();
        if (contractDetails != null) {
            boolean init = false;
            if (calendarSection == null) {
                calendarSection = new CalendarWebApp();
                addChild(calendarSection);
                init = true;
            }
            calendarSection.setConidExchange(contractDetails.getFullName());
            if (init) {
                calendarSection.bindActivity(getHost());
                calendarSection.setSubscribed(true);
            }
        }
    }

    /**
     * The lifecycle hooks delegate to the *ActivityResources helpers, which call the super
     * implementations themselves.
     */
    @Override
    protected void unregisterActivity(ContractDetailsActivity2 activity) {
        releaseActivityResources(activity);
    }

    @Override
    protected void onUnbindActivity(ContractDetailsActivity2 host) {
        stopActivityResources(host);
    }

    @Override
    protected void onBindActivity(ContractDetailsActivity2 activity) {
        startActivityResources(activity);
    }

    /**
     * Shows the wheel ad if the host has one and runs the base binding. It then attaches the host
     * as the contractData listener and replays the current record, so the host gets the contract
     * state at once.
     */
    protected void startActivityResources(ContractDetailsActivity2 host) {
        if (host.getWheelAd() != null) {
            host.showWheelAd();
        }

        super.onBindActivity(host);
        contractData.setListener(host);
        contractData.onEvent(contract);
    }

    protected void stopActivityResources(ContractDetailsActivity2 host) {
        // Removes the host's dialog 40 before unbinding.
        host.removeDialog(40);

        if (host.getWheelAd() != null) {
            host.detachWheelAd();
        }

        // The listener is detached before the base unbind, so the unbound host stops receiving
        // contract events.
        contractData.setListener((StateListener) null);
        super.onUnbindActivity(host);
    }

    /**
     * Reloads live orders and releases the chart's orders. News and reports tear down their
     * activity state here only when they are not among the children. The position, trades and
     * calendar sections destroy their activity state and are then started again. The base
     * unregister runs last.
     */
    protected void releaseActivityResources(ContractDetailsActivity2 host) {
        if (liveOrders != null) {
            liveOrders.reloadOrders();
        }

        getActivityDelegate().releaseOrders();

        if (newsSection != null && !getChildren().contains(newsSection)) {
            newsSection.destroyActivityIfNeeded(host);
        }

        if (reportsSection != null && !getChildren().contains(reportsSection)) {
            reportsSection.destroyActivityIfNeeded(host);
        }

        if (positionSection != null) {
            positionSection.destroyActivityIfNeeded(host);
            positionSection.start();
        }
        if (tradesSection != null) {
            tradesSection.destroyActivityIfNeeded(host);
            tradesSection.start();
        }
        if (calendarSection != null) {
            calendarSection.destroyActivityIfNeeded(host);
            calendarSection.start();
        }
        super.unregisterActivity(host);
    }

    @Override
    protected void subscribe() {
        // Market data subscription starts first; live orders and registry registration follow
        // before the children subscribe in super.subscribe.
        contract.subscribe(contractData, true);
        // Despite its name, this calls onShow on live orders when they are not already loading.
        pauseLiveOrders();
        // Registers again on each subscribe, in addition to the registration in the constructor.
        AppRegistry.addSubscription(this);
        super.subscribe();
        LOG.logInfoFlag("CDSubscription2  subscribed", true);

        // The reports tab subscribes only once setPageType(PAGE_REPORTS) has attached it as a
        // child.
        if (getChildren().contains(reportsSection)) {
            reportsSection.setSubscribed(true);
        }

        // TipRanks links are requested only while no former instance exists.
        if (TipRanksUrlFormer.getInstance() == null) {
            TipRanksUrlFormer.requestLinks(null);
        }

        // Extra details are requested only for bonds and bills, and only until a first answer
        // arrives.
        if (SecType.isBondOrBill(SecType.fromCode(contract.getSecType())) && !supportRequested) {
            requestContractInfo();
        }
    }

    @Override
    protected void onSubscribedChanged(boolean subscribed) {
        // Positions are refreshed on subscribe only; nothing happens on unsubscribe.
        if (subscribed) {
            getAppInstance().refreshPositions();
        }
    }

    @Override
    protected void unsubscribe() {
        contract.unsubscribe(contractData, subscribed2);
        subscribed2 = false;
        // Calls onHide on live orders only while they are loading.
        resumeLiveOrders();
        super.unsubscribe();
        LOG.logInfoFlag("CDSubscription2  unsubscribed", true);
    }

    /**
     * Requests the contract details with a base64 bitmask of FIELD_29. On success the details are
     * stored on the record and replayed to contractData. Both success and error set
     * supportRequested, which ends the retries from subscribe.
     */
    private void requestContractInfo() {
        ContractDetailsCallback callback = new ContractDetailsCallback() {
            @Override
            public void onDetails(ContractDetails result) {
                contract.setContractDetails(result);
                contractData.onEvent(contract);
                supportRequested = true;
            }

            @Override
            public void onError(String error) {
                supportRequested = true;
            }
        };
        contract.requestDetails(callback, Bitmask.toBase64(Bitmask.fromFlags(new Flags(ColumnIds.FIELD_29))));
    }

    /**
     * Paired with resumeLiveOrders: this one calls onShow only when the model is not loading, and
     * that one calls onHide only when it is.
     */
    private void pauseLiveOrders() {
        if (liveOrders != null && !liveOrders.isLoading()) {
            liveOrders.onShow();
        }
    }

    /** Shows or hides the live orders of the contract. */
    void setOrdersVisible(boolean visible) {
        if (liveOrders != null) {
            if (visible) {
                liveOrders.onShow();
            } else {
                liveOrders.onHide();
            }
        }
    }

    private void resumeLiveOrders() {
        if (liveOrders != null && liveOrders.isLoading()) {
            liveOrders.onHide();
        }
    }

    /**
     * Only PAGE_REPORTS does extra work: the reports tab becomes a child, is bound to the current
     * host if there is one, and is subscribed if this subscription already is. Other pages only
     * store the value, and a reports tab that was already attached stays a child.
     */
    void setPageType(ContractDetailsActivity2.ContractPage pageType) {
        this.pageType = pageType;
        if (pageType == ContractDetailsActivity2.ContractPage.PAGE_REPORTS) {
            ContractDetailsActivity2 host = getHost();
            addChild((BaseSubscription) reportsSection);
            if (host != null) {
                reportsSection.bindActivity(host);
            }
            if (isSubscribed() && !reportsSection.isSubscribed()) {
                reportsSection.setSubscribed(true);
            }
        }
    }

    /**
     * With no host the alert is dropped; otherwise dialog 84 is shown with the message under
     * JS_MESSAGE.
     */
    void showJsAlert(String message) {
        LOG.logDebug("showJsAlert()");
        Activity host = getHost();
        if (host != null) {
            Bundle b = new Bundle();
            b.putString("JS_MESSAGE", message);
            host.showDialog(84, b);
        }
    }

    /**
     * Sends a research request for the given provider. Success stores the HTML, and failure stores
     * the reason; both then notify the host. For stocks whose TipRanks support is not yet known,
     * the support lookup starts alongside.
     */
    void requestResearch(int provider) {
        Message2 message = ResearchDataCommand.build(getContract(), provider, 14);
        ResearchCommand command = new ResearchCommand(new ResearchListener() {
            @Override
            public void onResearch(FieldReader fieldReader) {
                researchHtml = fieldReader.getHtml();
                LOG.logDebug("ResearchCommand.onResearch()");
                refreshResearchView();
            }

            @Override
            public void onFailure(String reason) {
                LOG.logSevere("ResearchCommand fail: reason=" + reason);
                researchHtml = reason;
                // The check is case-insensitive. A reason such as "timeout" becomes
                // "<html><body>timeout<br/>…</body></html>", while text that already contains
                // <html> is kept as it is.
                if (!researchHtml.toLowerCase().contains("<html>")) {
                    researchHtml = "<html><body>" + researchHtml + "<br/><br/><br/><br/><br/><br/></body></html>";
                }
                refreshResearchView();
            }
        });

        if (tipRanksSupport == null && SecType.STOCK.equals(SecType.fromCode(contract.getSecType()))) {
            loadTipRanksSupport();
        }

        LOG.logDebug("requestResearch()...");
        getAppInstance().sendCommand(message, command);
    }

    /**
     * Does nothing without a former instance. It builds the SUPPORT URL from the underlying and,
     * on success, parses the availability and refreshes the research view; a JSON error is logged
     * and tipRanksSupport stays null.
     */
    private void loadTipRanksSupport() {
        final TipRanksUrlFormer former = TipRanksUrlFormer.getInstance();
        if (former != null) {
            try {
                String request = former.buildUrl(TipRanksUrlFormer.LinkType.SUPPORT,
                        contract.getContractDetails().getUnderlying());
                former.startRequest(new TipRanksUrlFormer.LinkRequest(request) {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            tipRanksSupport = former.parseAvailability(response);
                            refreshResearchView();
                        } catch (JSONException jsone) {
                            LogUtils.logFailure("TipRanks support request error: " + jsone.getMessage());
                        }
                    }
                });
            } catch (TipRanksUrlFormer.TokenNotValidException tokene) {
                // fetch a new token, then retry the support request
                TipRanksUrlFormer.LinkRequest request = new TipRanksUrlFormer.LinkRequest(former.getApiUrl()) {
                    @Override
                    public void onSuccess(String response) {
                        former.setToken(response);
                        loadTipRanksSupport();
                    }
                };
                former.startRequest(request);
            }
        }
    }

    /**
     * Ignored when no activity is bound.
     */
    private void refreshResearchView() {
        ContractDetailsActivity2 activity = getHost();
        if (activity != null) {
            activity.onResearchLoaded();
        }
    }

    /**
     * true picks the put close leg (CLSP) and false picks the call close leg (CLSC); if the chosen
     * leg is empty, the call only logs and opens no order.
     */
    public void closeCombo(boolean callOrPut) {
        parseConidEx(contract.getConidEx());

        String optionConid = (callOrPut ? comboPutClose : comboCallClose);
        if (LogUtils.isEmptyText(optionConid)) {
            LOG.logSevere("Unable to close part of combo due to missing legs info !");
        } else {
            openComboOrder(optionConid);
        }
    }

    private void openComboOrder(String optionConid) {
        ContractDetailsActivity2 activity = getHost();
        if (activity != null) {
            double size = activity.getLastPrice();
            // A positive value sells and anything else buys: 2.0 gives 'S', while 0 or -1 gives
            // 'B'. The same value is passed as the order size.
            char side = (size > 0) ? 'S' : 'B';
            ContractSelection contractDetails = new ContractSelection(optionConid,
                    contract.getContractDetails().getUnderlying(), null, SecType.BAG.getCode(),
                    null, null, null, null, null, null, null);
            Intent intent = new Intent(activity.getBaseContext(), OrderEditActivity.class);
            intent.putExtra("atws.contractdetails.data", contractDetails);
            intent.putExtra("atws.act.contractdetails.orderSize", size);
            intent.putExtra("atws.act.contractdetails.orderSide", side);
            intent.putExtra("atws.activity.orders.sameRecord", true);
            intent.putExtra("atws.activity.order.open.combo.conid", contract.getConid());
            // Set just before the order editor starts, so the next unsubscribe passes true to the
            // contract.
            setChildrenSubscribed(true);
            activity.startActivity(intent);
        }
    }

    /**
     * Skipped when conidEx equals the last one, or when both are empty. Empty input clears both
     * legs. Invalid JSON is logged and keeps the previous legs, yet it is still recorded as
     * lastConidEx, so the same string is not parsed again.
     */
    private void parseConidEx(String conidEx) {
        if (!LogUtils.equalsOrBothEmpty(lastConidEx, conidEx)) {
            if (LogUtils.isEmptyText(conidEx)) {
                comboCallClose = null;
                comboPutClose = null;
            } else {
                try {
                    JSONObject conidExJson = new JSONObject(conidEx);
                    comboCallClose = conidExJson.optString("CLSC");
                    comboPutClose = conidExJson.optString("CLSP");
                } catch (JSONException e) {
                    LogUtils.logFailure("PositionAdapter: cannot parse conidEx " + e);
                }
            }
            lastConidEx = conidEx;
        }
    }

    /**
     * Releases each cached section and removes it from the children before clearing the cache, so
     * none stays subscribed as an orphan child; then it refreshes positions.
     */
    public void clearSections() {
        List<BaseSubscription<ContractDetailsActivity2>> children = getChildren();
        for (SectionSubscriptionBase section : sectionCache.values()) {
            section.release(true);
            children.remove(section);
        }
        sectionCache.clear();
        getAppInstance().refreshPositions();
    }

    /**
     * Positions are refreshed after the base resubscribe finishes.
     */
    @Override
    public void resubscribe() {
        super.resubscribe();
        getAppInstance().refreshPositions();
    }

    /**
     * News subscription behind the reports list, with source name "UR". Stopping and resuming the
     * activity swaps the reports adapter out of and into its list view, and onSubscribed is a
     * no-op.
     */
    class UnderlyingRelatedTab extends NewsSubscription {

        @Override
        protected void stopActivity(Activity host) {
            hideTable((ContractDetailsActivity2) host);
        }

        @Override
        protected void resumeActivity(Activity activity) {
            showTable((ContractDetailsActivity2) activity);
        }

        UnderlyingRelatedTab() {
            super(BaseSubscription.SubscriptionKey.DEFAULT_KEY);
        }

        @Override
        public String getSourceName() {
            return "UR";
        }

        @Override
        public String getContractName() {
            return contract.getContractName();
        }

        @Override
        protected void onSubscribed() {
            // do nothing
        }

        /**
         * Attaches the reports adapter to the reports list only when the activity has one;
         * hideTable only prepares it.
         */
        protected void showTable(ContractDetailsActivity2 activity) {
            BoundTableAdapter adapter = activity.getReportsTableModel();
            if (adapter != null) {
                activity.setListViewAdapter(activity.getReportsListView(), adapter);
            }
        }

        protected void hideTable(ContractDetailsActivity2 activity) {
            BoundTableAdapter adapter = activity.getReportsTableModel();
            if (adapter != null) {
                activity.prepareAdapter(adapter);
            }
        }
    }

    /**
     * News subscription behind the news list. It has no source name override; stopping and
     * resuming the activity swap the news adapter the same way the reports tab does.
     */
    public class DetailsTab extends NewsSubscription {

        @Override
        protected void stopActivity(Activity host) {
            hideTable((ContractDetailsActivity2) host);
        }

        @Override
        protected void resumeActivity(Activity activity) {
            showTable((ContractDetailsActivity2) activity);
        }

        DetailsTab() {
            super(BaseSubscription.SubscriptionKey.DEFAULT_KEY);
        }

        @Override
        public String getContractName() {
            return contract.getContractName();
        }

        @Override
        protected void onSubscribed() {
            // do nothing
        }

        protected void showTable(ContractDetailsActivity2 activity) {
            BoundTableAdapter adapter = activity.getNewsTableModel();
            if (adapter != null) {
                activity.setListViewAdapter(activity.getNewsListView(), adapter);
            }
        }

        protected void hideTable(ContractDetailsActivity2 activity) {
            BoundTableAdapter adapter = activity.getNewsTableModel();
            if (adapter != null) {
                activity.prepareAdapter(adapter);
            }
        }
    }
}
