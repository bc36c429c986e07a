/*
 * Runs the details screen for one contract. initActivity reads the chosen ContractSelection from
 * the intent, resolves its MarketRecord, and gets a ContractDetailsSubscription, reused when the
 * restored one matches the record. It then builds the price panel, optional inline chart,
 * watermark, action buttons and FAB, and the flipper for news, research and reports. The
 * configurable sections are built from persisted flags on the first resume, and again whenever
 * those flags change. Market updates arrive through onStateChanged or refreshData and are replayed
 * on the UI thread by refreshContractData. Chart sizing and flipper height checks wait for the
 * first global layout, and section expansion is written to PersistentSettings on pause and read
 * back on resume.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.NestedScrollView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import atws.shared.ui.TwsToolbar;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.LogUtils;
import app.NumberUtils;
import app.ThrottledLogger;

import atws.shared.app2.ActivityTracker;
import atws.activity.base.AddToWatchListDialog;
import atws.activity.booktrader.BookTraderActivity;
import atws.activity.calendar.CalendarEventListener;
import atws.activity.calendar.CalendarManager;
import atws.activity.calendar.CalendarSection;
import atws.activity.closeallpositions.CloseAllPositionsHost;
import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.contractdetails.JsMessageDialog;
import atws.activity.contractdetails.PricePanelView;
import atws.activity.contractdetails.WheelAdController;
import atws.activity.exercise.OptionExerciseActivity;
import atws.activity.funds.FundDescriptionPage;
import atws.activity.futurespread.FutureSpreadActivity;
import atws.activity.orders.BaseOrderTableFragment;
import atws.activity.orders.OrderEditActivity;
import atws.activity.performance.PerformanceDetailsPage;
import atws.activity.performance.PerformanceDetailsSubscription;
import atws.activity.performance.PerformanceDetailsWebWrapper;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.swiftorder.SwiftOrderActivity;
import atws.activity.tipranks.TipRanksActivity;
import atws.activity.tipranks.TipRanksUrlFormer;
import atws.activity.webdrv.wrapper.WebViewWrapperProvider;
import atws.app.R;
import atws.app.SessionClient;
import atws.chart.FullScreenChartActivity;
import atws.helper.ActivityUtils;
import atws.shared.activity.snapshot.ActionButtonsCallbacks;
import atws.shared.activity.snapshot.ActionButtonsPanel;
import atws.shared.activity.snapshot.SnapshotDialog;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartPresenter;
import atws.shared.activity.options.ContractSelection;
import atws.shared.activity.liveorders.LiveOrdersData;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.activity.pageconfig.MenuPairsListener;
import atws.shared.chart.ChartLineSelector;
import atws.shared.chart.ChartListener;
import atws.shared.chart.ChartPanel;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.chart.StudyChartHelper;
import atws.shared.chart.XScroll;
import atws.shared.app2.ComponentLocator;
import atws.shared.state.StateHolder;
import atws.shared.state.StateListener;
import atws.shared.news.NewsHost;
import atws.shared.news.NewsListCallback;
import atws.shared.news.NewsListLogic;
import atws.shared.news.NewsTableAdapter;
import atws.shared.news.NewsTablePresenter;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.ContractPageKey;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.lang.ResourceLookup;
import atws.shared.recent.visited.RecentVisitedCache;
import atws.shared.recent.visited.RecentVisitedItem;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.component.AccountChooserHolder;
import atws.shared.ui.component.FabAnimator;
import atws.shared.ui.table.BaseListAdapter;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.TableModelAdapter;
import atws.shared.util.ViewUtils;

import contract.ComboContract;
import contract.ContractDescription2;
import contract.ContractDetails;
import contract.SecType;
import pricing.MarketDataAvailability;
import pricing.MarketRecord;
import control.PricingFlags;
import pricing.TradingControl;
import app.quote.QuotePersistentItem;
import app.rows.RowInfo;
import marketdata.ColumnIds;
import marketdata.Flags;
import app.order.OrderReport;
import portfolio.PortfolioPositions;
import app.market.PositionDetails;
import app.market.SubscriptionSet;
import webapp.WebAppScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContractDetailsActivity2 extends BaseOrderTableFragment<ContractDetailsSubscription>
        implements CalendarEventListener, CalendarManager.CalendarQueryListener, CloseAllPositionsHost,
                   ContractDetailsHost, WebViewWrapperProvider, ChartPresenter.ChartHost, MenuItemsProvider,
                   ActionButtonsCallbacks, StateListener {

    private static final ThrottledLogger logger = new ThrottledLogger("ContractDetailsActivity2: ");

    /**
     * Base market data columns for the quote subscription. createQuoteSubscription builds a new
     * Flags from this set and adds feature-dependent columns to that new instance, never to this
     * static field.
     */
    private static final Flags quoteFields =
            new Flags(ColumnIds.FIELD_18, ColumnIds.FIELD_OPEN, ColumnIds.FIELD_CLOSE, ColumnIds.FIELD_LAST,
                    ColumnIds.FIELD_3, ColumnIds.FIELD_4, ColumnIds.FIELD_5, ColumnIds.FIELD_6, ColumnIds.FIELD_8, ColumnIds.FIELD_9, ColumnIds.FIELD_48,
                    ColumnIds.FIELD_46, ColumnIds.FIELD_19, ColumnIds.FIELD_14, ColumnIds.FIELD_53, ColumnIds.FIELD_23, ColumnIds.FIELD_15,
                    ColumnIds.FIELD_16, ColumnIds.FIELD_51, ColumnIds.FIELD_50, ColumnIds.FIELD_56, ColumnIds.FIELD_72, ColumnIds.FIELD_96,
                    ColumnIds.FIELD_91, ColumnIds.FIELD_135, ColumnIds.FIELD_184, ColumnIds.FIELD_183, ColumnIds.FIELD_185
            );

    /**
     * Code strings handed to SubscriptionSet next to the column flags. createQuoteSubscription may
     * append a "dpl" or "dplt" code to its own set when daily P&L is enabled.
     */
    private static final String fieldCodes[] = { "c", "cl", "cs", "fp", "p", "ap", "fupl", "rpl", "mv", "a", "cb" };

    /**
     * Page shown in the news flipper; the subscription stores it through setPage and page(). Tab
     * positions do not follow this declaration order: setupTabs maps tab 0 to news, tab 1 to
     * research and tab 2 to reports. navigateContract passes the ordinal on to the next screen.
     */
    enum ContractPage {
        PAGE_NEWS,
        PAGE_REPORTS,
        PAGE_RESEARCH
    }

    /**
     * Single runnable that onStateChanged and refreshData hand to runOnUiThread, so updates
     * reported on any thread reach the views only on the UI thread.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshContractData();
        }
    };

    private XScroll m_scrollView;
    private ViewGroup m_rootView;
    private boolean m_allowed;
    private ContractDescription2 m_contractDetails;
    private SecType m_secType;
    private MarketRecord m_contract;
    private TextView m_watermarkView;
    private ChartPanel m_chartAdapter;
    /**
     * Value of AppPreferences chartFillsScreen when updateChartSize last ran. resumeDelegate
     * compares it with the current preference and resizes the chart only when the user changed
     * that setting while away.
     */
    private boolean m_lastChartStamp;
    private PricePanelView m_priceHelper;
    private StateHolder m_quoteSubscriber;
    private TextView m_titleView;
    private AccountChooserHolder accountChooser;
    private ContractDetailsSubscription subscription;

    // Sections
    private final Map<String, ContractDetailsSection> m_sections = new LinkedHashMap<>();
    /**
     * Per-position sections, one for each portfolio position and keyed by section code.
     * refreshSections pairs them with the positions list by iteration index, so insertion order
     * must match that list. The configurable sections live in m_sections, also insertion ordered,
     * and findSection searches m_sections before this map.
     */
    private final Map<String, PositionSection> extraSections = new LinkedHashMap<>();
    private ViewGroup m_sectionsContainer;
    private ViewGroup positionContainer;
    private View m_ordersSeparator;
    private ActionButtonsPanel detailsPanel;
    private ViewFlipper m_newsFlipper;
    /**
     * Flags used by the last createSections call. It is null until sections have first been built,
     * and that null is what makes resumeDelegate build them.
     */
    private Map<ContractPageKey, Boolean> m_lastSectionFlags;

    private RelatedPositionsSection relatedPositions;
    private AskIBotRow ibotSection;
    /**
     * Set when scheduleHeightCheck is called before the first global layout. GlobalLayoutListener
     * then runs recheckHeight once the views have real sizes.
     */
    private boolean m_reCheckPending;
    private TwsCollapsingLayout m_collapsingToolbar;
    private TabLayout m_tabLayout;
    private View m_tabsSeparator;
    private View m_newsLabelView;
    private ButtonsPanel buttonsPanel;
    private FloatingActionButton m_fab;
    private FabAnimator fabAnimator;

    /**
     * Blocks a second prev or next tap while the next contract screen is starting.
     * navigateContract finishes this screen right after starting the next one.
     */
    private boolean m_navigating;
    /**
     * Partition whose position section should open expanded, taken from the intent.
     * refreshSections expands the matching section once and then clears this field, so later
     * refreshes leave the user's expand state alone.
     */
    private String m_partitionId;

    /**
     * Tradability recorded at the last refresh that had a trading restriction; it is null until
     * then. refreshContractData redoes the book trader, orders and buttons setup the first time a
     * restriction appears and whenever isTradable flips.
     */
    private Boolean lastCanTrade = null;
    /**
     * True after the first global layout. Before that the root view has zero width and height, so
     * chart sizing and flipper height checks are deferred.
     */
    private boolean globalLayoutCalled;
    private CalendarManager calendarHelper;
    /**
     * Calendar event kept while a permission request is outstanding. onRequestPermissionsResult
     * retries it and then clears it.
     */
    private CalendarManager.EventData pendingCalendarRequestData = null;
    /**
     * Last seen height of the price panel's source view. The layout listener resizes the chart
     * only when this height changes, because the fill-screen chart height subtracts it.
     */
    private int lastSourceHeight;
    private ContractResearchPanel m_researchPanel;
    private View m_newsContainer;
    private View m_reportsContainer;
    private NewsSection m_newsSection;
    private ReportsSection m_reportsSection;
    private ContractSelection m_contractData;
    private WheelAdController wheelAd;

    public XScroll getScrollView() {
        return m_scrollView;
    }

    public XScroll getXScroll() {
        return m_scrollView;
    }

    public WheelAdController getWheelAd() {
        return wheelAd;
    }

    /**
     * Shows the wheel ad again when the screen comes back, if order entry allows it.
     */
    public void showWheelAd() {
        // wheelAd is null when the setting is off, the layout has no ad row, the user closed the
        // ad, or hideWheelAd dismissed it. In any of those cases nothing is shown.
        if (wheelAd != null) {
            wheelAd.setVisible(isOrderEntryEnabled());
        }
    }

    /**
     * Hides the wheel ad while the screen is stopped; it stays available for showWheelAd.
     */
    public void detachWheelAd() {
        if (wheelAd != null) {
            wheelAd.setVisible(false);
        }
    }

    public boolean isLandscapeMode() {
        return !isPortrait();
    }

    /**
     * initActivity uses this to clear the app bar's StateListAnimator, which exists only from API
     * 21 (Lollipop) onward.
     */
    protected boolean supportsElevation() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public TwsToolbar getToolbarView() {
        return getToolbar();
    }

    protected ViewGroup inflate(int layoutId) {
        return getViewGroup(layoutId);
    }

    /**
     * recheckHeight checks this to skip layout work on a screen that is finishing or whose
     * receiver state reports it destroyed.
     */
    public boolean isActivityFinished() {
        return isFinishing() || getReceiver().isDestroyed();
    }

    /**
     * The subscription this screen had before it was recreated, if any.
     */
    protected ContractDetailsSubscription getRestoredSubscription() {
        // getSubscription accepts this object only when matches() confirms it belongs to the
        // current market record; otherwise a new subscription is created.
        return getWindowComponent();
    }

    /**
     * Detaches the views under root from each other, so the destroyed screen keeps no view alive.
     */
    private static void releaseViews(ViewGroup root) {
        // A null root is ignored, so onDestroy can call this even if inflation never happened.
        if (root == null) {
            return;
        }
        // Depth first: nested groups are emptied before their parent, so every level of the tree
        // loses its children, not only the top.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                releaseViews((ViewGroup) child);
            }
        }
        // AdapterView throws UnsupportedOperationException from removeAllViews, so adapter-backed
        // lists such as the news and orders lists are left as they are.
        if (!(root instanceof android.widget.AdapterView)) {
            root.removeAllViews();
        }
    }

    /**
     * The contract's positions are shown in their own position sections (a stock held in several
     * partitions), so the single position section stands back.
     */
    public static boolean isStockContract(MarketRecord record) {
        // True only for a non-null STK record that has portfolio positions while the position
        // sections feature is on, exactly the test in hasPositionSections.
        return record != null && hasPositionSections(record);
    }

    private static boolean isTabletMode() {
        return getAppConfig().isTabletMode();
    }

    /**
     * The inline chart needs a non-fund contract whose type is not marked non-tradable, shown on a
     * tablet or in landscape. When this is false the chart holder is hidden, and ButtonsPanel may
     * offer a full-chart button instead.
     */
    private boolean canShowChart() {
        return !isDisabledType() && !m_secType.equals(SecType.FUND) && (ViewUtils.isTablet(this) || isLandscapeMode());
    }

    /**
     * Requires the news feature and a non-synthetic sec type. The result controls the news list,
     * the extra news column in the quote subscription and whether getCurrentNewsProvider returns
     * anything.
     */
    public boolean isNewsEnabled() {
        return getGlobalSettings().features().newsEnabled() && !m_secType.isSynthetic();
    }

    boolean isOrderEntryEnabled() {
        return isTradable();
    }

    private boolean isTradable() {
        // Tablet mode turns order entry off even for contracts the sec type says can trade. Every
        // order-entry gate on this screen goes through here via isOrderEntryEnabled.
        return !isTabletMode() && m_secType.canTrade(m_contract);
    }

    private int getToolbarHeight() {
        return ViewUtils.actionBarHeight(this);
    }

    private boolean isDisabledType() {
        return m_secType.isNonTradable();
    }

    boolean hasOrdersSection() {
        // Besides the reports feature, the lowest bit of the record's flags must be set. The
        // result gates the tabs in updateTabVisibility and the reports list in ReportsSection.
        return getGlobalSettings().features().reportsEnabled() && (m_contract.flags() & 1) > 0;
    }

    public static boolean hasPositionSections(MarketRecord marketRecord) {
        // All three must hold: the feature is on, the record has at least one portfolio position,
        // and its sec type code resolves to STK. refreshSections uses this to keep or drop
        // per-position sections.
        return TradingControl.instance().features().positionSectionsEnabled() && !marketRecord.portfolioPositions().isEmpty()
                && SecType.fromCode(marketRecord.secType()) == SecType.STK;
    }

    private boolean isCalendarAvailable() {
        return m_secType == SecType.STK && getGlobalSettings().features().calendarEnabled();
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_contract_details;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected void updateInstanceCount(boolean isWeb) {
        // Here the flag is passed to the subscription's children. addOrderRow sets it true before
        // launching order entry and false when launching fails.
        getSubscription().setChildrenSubscribed(isWeb);
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }

    @Override
    protected View.OnClickListener createSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQueryContract2();
            }
        };
    }

    @Override
    protected void initActivity(Bundle savedInstanceState) {
        logger.log("onCreateGuarded()");
        Bundle extras = getIntent().getExtras();

        // Records whether this activity is the one the ComponentLocator resolves as current.
        // isActive exposes the result to hosted sections.
        m_allowed = LogUtils.isSameClass(ComponentLocator.currentActivityClass(), ContractDetailsActivity2.class);
        // The intent must carry a ContractSelection under this key. The description, sec type,
        // market record, title and every later launch extra are derived from it.
        m_contractData = (ContractSelection) extras.getParcelable("atws.contractdetails.data");
        m_contractDetails = m_contractData.description();

        LogUtils.logValue("Contract details open for: " + m_contractDetails.toString(), true);

        m_secType = SecType.fromCode(m_contractDetails.secType());
        // The record is looked up by conid and by the selection's sec type. The screen's own
        // m_secType comes from the description instead, and the two are not compared.
        m_contract = getGlobalSettings().record(m_contractData.conid(), SecType.fromCode(m_contractData.secType()), "0");

        {
            // When the record has no details yet, a minimal ContractDetails is built from the
            // description's symbol, listing exchange and sec type. Code that reads
            // details().symbol(), such as onOptionsClick and openActivityForContract, then has a
            // value before server data arrives.
            if (m_contract.details() == null) {
                m_contract.setDetails(new ContractDetails(null, m_contractDetails.symbol(), null, m_contractDetails.listingExchange(), m_contractDetails.secType(), null));
            }

            String availableChartPeriods = extras.getString("atws.contractdetails.availableChartPeriods");
            // Chart periods from the caller are applied only when the text is non-empty, so an
            // absent extra keeps whatever the record already holds.
            if (LogUtils.hasText(availableChartPeriods)) {
                m_contract.setAvailableChartPeriods(availableChartPeriods);
            }
        }

        m_partitionId = extras.getString("atws.pportfolio.partition.id");
        // Called for its side effect: it sets the subscription field, which createSections,
        // selectPage and ensureQuoteSubscription read directly instead of going through
        // getSubscription.
        getSubscription();

        m_rootView = inflate(R.layout.contract_details_2);
        setContentView(m_rootView);

        if (supportsElevation()) {
            findViewById(R.id.appBarLayout).setStateListAnimator(null);
        }

        m_titleView = (TextView) getToolbarView().getTitleView().findViewById(R.id.title);

        // detailsPanel must exist before the wheel ad is created, because the ad's close callback
        // calls detailsPanel.onWheelAdClosed, and before setupAccountChooser receives it.
        detailsPanel = new ActionButtonsPanel(m_rootView, this);

        PersistentSettings settings = UserPersistentStorage.settings();
        // The ad is created only when settings are loaded, the user enabled it and the layout has
        // the row. Its close callback drops the reference so updateWheelAd and showWheelAd stop
        // touching it.
        if (settings != null && settings.showWheelAd()) {
            View wheelAdView = m_rootView.findViewById(R.id.wheel_ad_row);
            if (wheelAdView != null) {
                wheelAd = new WheelAdController(wheelAdView,
                        this::onWheelClick,
                        () -> { wheelAd = null; detailsPanel.onWheelAdClosed(); });
            }
        }

        getToolbarView().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        updateTitleText(buildTitle(m_contractDetails));
        Parcelable[] ids = extras.getParcelableArray("atws.quotes.contracts");
        // The number of contracts in the list the user came from, or -1 when no list was passed. A
        // count of 1 or less hides the prev and next buttons.
        setupNextPrevButtons(ids != null ? ids.length : -1);

        // Besides the account chooser, this finds the scroll view and builds the buttons panel and
        // FAB. The news sections, createSections and the dialogs all use the scroll view, so this
        // must run before them.
        setupAccountChooser(detailsPanel, savedInstanceState);

        // Begin chart adapter
        m_sectionsContainer = (ViewGroup) findViewById(R.id.sections_container);
        ViewGroup chartHolder = (ViewGroup) m_rootView.findViewById(R.id.chart_holder);
        // The chart is created only when canShowChart holds; otherwise m_chartAdapter stays null,
        // and updateChartSize and the id 40 dialog treat that as no chart.
        if (canShowChart()) {
            m_chartAdapter = createChart(chartHolder, false);
        } else {
            chartHolder.setVisibility(View.GONE);
        }

        // Watermark
        String watermarkText = getGlobalSettings().watermark();
        m_watermarkView = (TextView) findViewById(R.id.watermark_text);

        // A watermark is shown upper-cased only when the settings provide text; otherwise its view
        // is hidden, and getDefaultChartHeight then subtracts that view's height.
        if (LogUtils.hasText(watermarkText)) {
            watermarkText = watermarkText.toUpperCase();
            m_watermarkView.setText(watermarkText);
        } else {
            m_watermarkView.setVisibility(View.GONE);
        }

        m_collapsingToolbar = (TwsCollapsingLayout) findViewById(R.id.pricePanel);
        m_priceHelper = new PricePanelView(this, m_collapsingToolbar, m_contractData.description());
        // Tapping the snapshot area opens a snapshot for the record's conidEx and BBO exchange,
        // read at click time so later updates are used.
        m_priceHelper.setOnSnapshotClick(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SnapshotDialog.show(ContractDetailsActivity2.this, m_contract.conidEx(), m_contract.bboExchange());
                    }
                }
        );
        m_priceHelper.setOnFundamentalsClick(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewUtils.openFundamentalDataDialog(ContractDetailsActivity2.this, m_contract.fundamentals());
                    }
                }
        );

        final View source = m_collapsingToolbar.findViewById(R.id.source);
        source.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change in height counts; relayouts that leave the source view's height
                // unchanged do not resize the chart.
                int sourceHeight = source.getHeight();
                if (sourceHeight != lastSourceHeight) {
                    updateChartSize();
                    lastSourceHeight = sourceHeight;
                }
            }
        });

        m_newsFlipper = (ViewFlipper) findViewById(R.id.news_flip);
        // The news and reports section constructors read m_scrollView and may add flag 2 to it, so
        // they must run after setupAccountChooser has found the scroll view.
        m_researchPanel = new ContractResearchPanel(this);

        m_newsContainer = findViewById(R.id.news_container);
        m_reportsContainer = findViewById(R.id.reports_container);
        m_newsSection = new NewsSection();
        m_reportsSection = new ReportsSection();

        m_tabLayout = (TabLayout) findViewById(R.id.tabs);
        m_tabsSeparator = findViewById(R.id.tabs_separator);
        m_newsLabelView = findViewById(R.id.news_label);
        // Tabs select the page the subscription remembers; updateTabVisibility then hides them
        // unless hasOrdersSection holds.
        setupTabs();
        updateTabVisibility();

        if (!isNewsEnabled()) {
            m_newsFlipper.setVisibility(View.GONE);
        }

        // Hides or fills the live orders list according to order entry; this needs the orders
        // separator and the subscription to be ready.
        initEmptyLabel();

        detailsPanel.init();

        // Reuses the quote StateHolder already stored in the subscription, for example after
        // recreation, before creating a new one.
        ensureQuoteSubscription();

        ViewTreeObserver observer = m_rootView.getViewTreeObserver();
        // One-shot listener: it removes itself on the first global layout, then sizes the chart,
        // runs any pending height check and does the first data refresh.
        observer.addOnGlobalLayoutListener(new GlobalLayoutListener());

        if (getGlobalSettings().features().extendedDetailsEnabled()) {
            updateDetailsPanel(m_contract.hasExtendedDetails());
        }

        // Only stocks enter the recent-visited cache, keyed by the combo conid with the current
        // time in milliseconds. trim runs after each save and the cache is closed immediately.
        if (m_secType == SecType.STK) {
            RecentVisitedCache visitedCache = new RecentVisitedCache(getApplicationContext());
            visitedCache.save(new RecentVisitedItem(Integer.toString(m_contract.combo().conid()), System.currentTimeMillis()));
            visitedCache.trim();
            visitedCache.close();
        }

        updateDetailsPanel(m_contract.hasExtendedDetails());

        calendarHelper = new CalendarManager(getContentResolver(), this);
    }

    @Override
    protected void resumeDelegate() {
        logger.log("onResumeGuarded()");

        // Resizing is skipped before the first layout, because the root has no size yet;
        // GlobalLayoutListener will size the chart then.
        if (globalLayoutCalled && (m_lastChartStamp != AppPreferences.INSTANCE.chartFillsScreen())) {
            updateChartSize();
        }

        // Sections are rebuilt only when the persisted list differs from the last one used: a
        // different length, or any position where the codes differ (empty codes count as equal) or
        // the enabled values differ. Example: [MKT_DATA=true, POSITION=true] against a saved
        // [MKT_DATA=true, POSITION=false] differs at position 1, so everything is rebuilt; a
        // reorder also rebuilds.
        final Map<ContractPageKey, Boolean> sections = getSectionFlags();
        List<ContractPageKey> keys = new ArrayList<>(sections.keySet());
        List<ContractPageKey> lastKeys = null;
        boolean same = true;

        // First resume: no sections exist yet, so they are built unconditionally and same stays
        // true, which means no restart.
        if (m_lastSectionFlags == null) {
            reloadSections();
        } else {
            lastKeys = new ArrayList<>(m_lastSectionFlags.keySet());
            same = lastKeys.size() == keys.size();

            if (same) {
                for (int i = 0; i < keys.size(); i++) {
                    ContractPageKey e = keys.get(i);
                    ContractPageKey l = lastKeys.get(i);
                    if (!LogUtils.equalsIgnoreEmpty(e.code(), l.code()) || !LogUtils.sameValue(sections.get(e), m_lastSectionFlags.get(l))) {
                        same = false;
                        break;
                    }
                }
            }

            if (!same) {
                reloadSections();
            }
        }

        if (accountChooser != null) {
            accountChooser.resume();
        }

        // Expansion is restored before super.resumeDelegate and bindSections, so sections receive
        // their first data already in their saved expanded state.
        restoreExpansion(m_sections);

        super.resumeDelegate();

        // After a rebuild, clearSections has called resetSections, so the subscription restarts to
        // serve the new section set.
        if (!same) {
            getSubscription().restart();
        }

        // Sections get the current record before the page is selected, so the flipper height check
        // measures filled content.
        bindSections(m_sections);
        selectPage(getSubscription().page());

        startNewsScrollListener();
        refreshOrders();
        // Resumes the chart model each time the screen returns; the chart presenter lives in the
        // subscription and so outlives a single view instance.
        getSubscription().chartPresenter().chartModel().resume();
    }

    private void reloadSections() {
        clearSections();
        createSections(m_contractDetails);
    }

    @Override
    protected void onPause() {
        // Expansion state is written before super.onPause, while the sections still reflect what
        // the user sees.
        saveSectionStates();

        if (accountChooser != null) {
            accountChooser.pause();
        }

        super.onPause();
    }

    @Override
    protected void onSaveState(Bundle outState) {
        if (fabAnimator != null) {
            fabAnimator.saveState(outState);
        }

        // Each section writes its own keys into the bundle; onRestoreInstanceState hands the
        // bundle back to whatever sections m_sections holds at that time.
        for (ContractDetailsSection section : m_sections.values()) {
            section.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        for (ContractDetailsSection section : m_sections.values()) {
            section.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        // Views are detached first, then the research panel is destroyed, then the superclass, and
        // only then the sections and position sections are destroyed and both maps emptied.
        releaseViews(m_rootView);

        if (m_researchPanel != null) {
            m_researchPanel.destroy();
        }

        super.onDestroy();

        for (ContractDetailsSection section : m_sections.values()) {
            section.destroy();
        }
        m_sections.clear();

        for (PositionSection section : extraSections.values()) {
            section.destroy();
        }
        extraSections.clear();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;

        // Ids handled here: 84 gives a JS message dialog, 40 the chart settings (only with an
        // inline chart), 86 a study dialog, then the current news logic, then 127 the watchlist
        // dialog. Anything left goes to super.
        if (id == 84) {
            dialog = new JsMessageDialog(this, args);
        } else {
            if (id == 40) {
                if (m_chartAdapter != null) {
                    // The dialog uses landscape layout only when this screen uses its custom theme
                    // and the device is in landscape.
                    boolean landscape = usesCustomTheme() && ViewUtils.isLandscape();
                    ChartSettingsDialog settingsDialog = new ChartSettingsDialog(
                            this,
                            m_chartAdapter,
                            m_contract,
                            subscription,
                            landscape);
                    dialog = settingsDialog;
                    settingsDialog.setOwnerActivity(this);
                    return dialog;
                }
            } else if (id == 86) {
                dialog = StudyChartHelper.createStudyDialog(args, this);
                if (dialog != null) {
                    return dialog;
                }
            }

            // Reached by any id other than 84, including 40 without a chart and 86 when no study
            // dialog was made. The current news provider's logic may create it before the
            // watchlist and super cases are tried.
            if (getCurrentNewsProvider() != null) {
                NewsListLogic logic = getCurrentNewsProvider().logic();
                dialog = logic == null ? null : logic.createDialog(id);
                if (dialog != null) {
                    return dialog;
                }
            }

            if (id == 127) {
                dialog = new AddToWatchListDialog(this) {
                    @Override
                    protected void showMessageWithAction(String message, String symbol, int page) {
                        showMessage(message);
                    }

                    @Override
                    protected void showMessage(String mes) {
                        // A Snackbar on the coordinator is used while the root is attached.
                        // Otherwise a long Toast goes to the top tracked activity, and nothing is
                        // shown if there is none.
                        View view = m_rootView.isAttachedToWindow() ? m_rootView.findViewById(R.id.coordinator) : null;
                        if (view != null) {
                            Snackbar.make(view, mes, Snackbar.LENGTH_SHORT).show();
                        } else {
                            Activity activity = ActivityTracker.topActivity();
                            if (activity != null) {
                                Toast.makeText(activity, mes, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                };
            } else {
                dialog = super.onCreateDialog(id, args);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // getItems always returns at least seven entries, so in practice the superclass builds the
        // menu.
        return getItems().isEmpty() ? false : super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (dialog instanceof ChartSettingsDialog) {
            ChartSettingsDialog msgDlg = (ChartSettingsDialog) dialog;
            msgDlg.loadSettings();

            int[] location = new int[2];
            // Collapses the price panel without animation, then scrolls so the chart's top lines
            // up with the scroll view's top. Example: chart top at window y 900, scroll view top
            // at 200, scrollY 100 gives scrollTo(0, 800). Flag 2 is cleared around the scroll and
            // put back only if it was set before.
            m_priceHelper.setExpanded(false, false);
            m_chartAdapter.getView().getLocationInWindow(location);

            int[] location2 = new int[2];
            m_scrollView.getLocationInWindow(location2);
            boolean enabledBefore = m_scrollView.hasFlag(2L);

            if (enabledBefore) {
                m_scrollView.removeFlags(2L);
            }

            m_scrollView.scrollTo(0, location[1] + m_scrollView.getScrollY() - location2[1]);

            if (enabledBefore) {
                m_scrollView.addFlags(2L);
            }
        } else if (getCurrentNewsProvider() != null) {
            NewsListLogic logic = getCurrentNewsProvider().logic();
            if (logic != null) {
                logic.updateDialogAdapter(id, dialog);
            }
        }

        if (id == 82 && dialog instanceof MenuPairsListener) {
            // Each pair is a menu label and whether that entry is enabled. Book trader needs
            // tradability and isTradingAllowedNow; the wheel needs a wheel-capable type code;
            // close needs a position; both chart entries need canShowChart.
            boolean canTrade = isTradable();

            MenuPairsListener menuDlg = (MenuPairsListener) dialog;
            List<Pair<String, Boolean>> actionPairs = new ArrayList<Pair<String, Boolean>>();
            Pair<String, Boolean> pair = new Pair(ResourceLookup.getString(R.string.BOOK_TRADER_BUTTON),
                    Boolean.valueOf(canTrade && isTradingAllowedNow()));
            actionPairs.add(pair);
            pair = new Pair(ResourceLookup.getString(R.string.ORDER_ENTRY_WHEEL),
                    Boolean.valueOf(MarketDataAvailability.supportsWheelOrder(m_contract.typeCode()) && isTradable()));
            actionPairs.add(pair);
            pair = new Pair(ResourceLookup.getString(R.string.BUY), Boolean.valueOf(canTrade));
            actionPairs.add(pair);
            pair = new Pair(ResourceLookup.getString(R.string.SELL), Boolean.valueOf(canTrade));
            actionPairs.add(pair);
            pair = new Pair(ResourceLookup.getString(R.string.CLOSE_POSITION), Boolean.valueOf(canTrade && m_contract.hasPosition()));
            actionPairs.add(pair);
            pair = new Pair(ResourceLookup.getString(R.string.CHART_SETTINGS), Boolean.valueOf(canShowChart()));
            actionPairs.add(pair);
            pair = new Pair(ResourceLookup.getString(R.string.FULL_SCREEN_CHART), Boolean.valueOf(canShowChart()));
            actionPairs.add(pair);
            menuDlg.onPairsChanged(new ArrayList<Pair>(actionPairs));
        }

        if (id == 127) {
            // The watchlist dialog always gets exactly one item, this screen's quote item.
            List<QuotePersistentItem> pItems = new ArrayList<QuotePersistentItem>();
            pItems.add(m_contractData.quoteItem());
            ((AddToWatchListDialog) dialog).setPages(pItems);
        }

        super.onPrepareDialog(id, dialog);
    }

    private void openQueryContract2() {
        Intent intent = new Intent(this, QueryContractActivity.class);
        // Search excludes combos (BAG), searches companies across the primary sec types, and runs
        // in inline search mode.
        intent.putExtra("atws.form.selectcontract.secTypeFilter", new String[] { SecType.BAG.toString() });
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", SecType.joinCodes(SecType.getPrimaryTypes()));
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
        startActivity(intent);
    }

    @Override
    protected void initEmptyLabel() {
        super.initEmptyLabel();
        m_ordersSeparator = findViewById(R.id.orders_separator);

        // With order entry on, the list is seeded from live orders the subscription already holds,
        // if any. With it off, the list and its separator are hidden.
        if (isOrderEntryEnabled()) {
            LiveOrdersData liveOrdersData = getSubscription().liveOrders();
            if (liveOrdersData != null) {
                setLiveOrders(liveOrdersData);
            }
        } else {
            getOrdersListView().setVisibility(View.GONE);
            m_ordersSeparator.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateEmptyState() {
        // The separator follows whether there are orders to show, before the superclass updates
        // the empty label.
        ViewUtils.setVisible(m_ordersSeparator, hasOrdersToShow());

        super.updateEmptyState();
    }

    public static SessionClient getAppConfig() {
        return SessionClient.getInstance();
    }

    public static TradingControl getGlobalSettings() {
        return TradingControl.instance();
    }

    public void applySections(Map<String, ? extends ContractDetailsSection> secMap) {
        // addSectionsFromList uses this so new position sections pick up saved expansion before
        // their first update.
        restoreExpansion(secMap);
        bindSections(secMap);
    }

    private void restoreExpansion(Map<String, ? extends ContractDetailsSection> secMap) {
        PersistentSettings settings = UserPersistentStorage.settings();
        if (settings != null) {
            // Both saved sets are merged, so a code saved in either one expands any section with
            // that code. Matching uses sameText. This only ever expands a section; it never
            // collapses one.
            Set<String> expanded = new HashSet<>();
            expanded.addAll(settings.expandedSections());
            expanded.addAll(settings.expandedPositionSections());

            for (ContractDetailsSection section : secMap.values()) {
                String code = section.code();
                for (String expandedCode : expanded) {
                    if (LogUtils.sameText(expandedCode, code)) {
                        section.setExpanded(true);
                        break;
                    }
                }
            }
        }
    }

    private void bindSections(Map<String, ? extends ContractDetailsSection> secMap) {
        for (ContractDetailsSection section : secMap.values()) {
            // Every section receives the same MarketRecord; each one reads what it needs from it.
            section.update(m_contract);
        }
    }

    private void saveSectionStates() {
        PersistentSettings settings = UserPersistentStorage.settings();
        if (settings != null) {
            LinkedHashSet<String> accordionKeys = settings.expandedSections();
            LinkedHashSet<String> flatKeys = settings.expandedPositionSections();

            // Configurable sections are saved to expandedSections: expanded codes are added and
            // collapsed codes removed, while codes of sections not on screen stay as they were.
            for (ContractDetailsSection section : m_sections.values()) {
                boolean expanded = section.isExpanded();
                String code = section.code();
                if (expanded) {
                    accordionKeys.add(code);
                } else {
                    accordionKeys.remove(code);
                }
            }

            // Position sections go to expandedPositionSections. An expanded code is removed and
            // added again, so it moves to the end of the LinkedHashSet: {A, B} with A expanded
            // becomes {B, A}.
            for (PositionSection section : extraSections.values()) {
                boolean expanded = section.isExpanded();
                String code = section.code();
                if (expanded) {
                    flatKeys.remove(code);
                    flatKeys.add(code);
                } else {
                    flatKeys.remove(code);
                }
            }

            // Both sets are written back and saved once, after all sections have been processed.
            settings.setExpandedPositionSections(flatKeys);
            settings.setExpandedSections(accordionKeys);
            settings.save();
        }
    }

    private void setupAccountChooser(ActionButtonsPanel detailsPanel, Bundle savedInstanceState) {
        m_scrollView = (XScroll) findViewById(R.id.ct_scroll);

        ViewGroup accChooserPanel = (ViewGroup) findViewById(R.id.acc_chooser_panel);
        // The chooser is created with its own layout and the theme's primary text color, and
        // placed full width inside the panel.
        accountChooser = AccountChooserHolder.create(this, R.layout.account_chooser_cd, false, true,
                Integer.valueOf(ViewUtils.resolveColor(this, R.attr.primary_text)));
        accChooserPanel.addView(accountChooser.getView(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        buttonsPanel = new ButtonsPanel(R.id.buttons_panel);
        m_fab = (FloatingActionButton) findViewById(R.id.cd_fab);
        ViewUtils.setAccessibility(m_fab, null, "FLOATING_BTN");

        // Floating action button
        {
            // The FAB animator gets the FAB, the buttons row, the button row height and the
            // toolbar height. setup restores the state onSaveState stored.
            fabAnimator = new FabAnimator(m_fab, buttonsPanel.getPanel(),
                    (int) ResourceLookup.getDimension(R.dimen.ct_new_button_height),
                    getToolbarHeight());
            fabAnimator.setup(savedInstanceState);
            // The FAB is hidden when ButtonsPanel found none of its chart, buy or sell buttons
            // visible.
            ViewUtils.setVisible(m_fab, !buttonsPanel.hasNoVisibleButtons());

            // Runs once, on the first layout, when the FAB's height is known. The research panel
            // gets that height as bottom padding so its last lines are not covered.
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    m_fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    m_researchPanel.setBottomPadding(m_fab.getHeight());
                }
            };
            m_fab.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    private void createSections(ContractDescription2 settings) {
        // Flag 2 is removed while sections are added and put back only if it was set. The scroll
        // position is reset to the top at the end.
        boolean enabledBefore = m_scrollView.hasFlag(2L);
        m_scrollView.removeFlags(2L);
        Map<ContractPageKey, Boolean> sectionsMap = getSectionFlags();

        for (ContractPageKey key : sectionsMap.keySet()) {
            // False means the user turned the section off. The unboxing assumes the map has no
            // null values.
            boolean expandable = sectionsMap.get(key);

            if (!expandable) {
                continue;
            }

            MarketRecord contract = getContract();

            switch (key.section()) {
                case MKT_DATA:
                    // Market data is skipped for combos, options, bonds and mutual funds.
                    boolean needInit = !settings.isCombo()
                            && !settings.isOption()
                            && !settings.isBond()
                            && !settings.isMutualFund();

                    if (needInit) {
                        addSection(new MktDataSection(m_sectionsContainer, this, settings));
                    }
                    break;

                case POSITION:
                    if (m_secType != SecType.IND) {
                        // Indexes get no position sections. The container for per-position
                        // sections is added to the layout first so these sections and later ones
                        // from refreshSections go inside it.
                        positionContainer = inflate(R.layout.sections_container);
                        m_sectionsContainer.addView(positionContainer);
                        addSectionsIfEnabled(positionContainer);
                        addSection(new ContractPositionSection(m_sectionsContainer, this, settings, true));
                    }
                    break;

                case PERFORMANCE_DETAILS:
                    // A failure while building this web-backed section is logged and does not stop
                    // the remaining keys.
                    try {
                        PerformanceDetailsPage section = new PerformanceDetailsPage(m_sectionsContainer, this, settings);
                        addSection(section);

                        // The page loads only when the record's type code is supported.
                        // refreshContractData loads it later, once isSupported holds and the page
                        // is not yet loaded.
                        if (PerformanceDetailsSubscription.isSupported(m_contract.typeCode())) {
                            section.load();
                            subscription.initPositionSection();
                        }
                    } catch (Exception e) {
                        LogUtils.logError("Failed to initialize " + key.section().getTitle(), e);
                    }

                    break;

                case RELATED_POS:
                    if (m_secType.supportsRelatedPositions()) {
                        relatedPositions = new RelatedPositionsSection(m_sectionsContainer, this, settings);
                        addSection(relatedPositions);
                    }
                    break;

                case LEG:
                    if (settings.isCombo()) {
                        LegsSection legs = new LegsSection(m_sectionsContainer, this, settings);
                        addSection(legs);
                    }
                    break;

                case UNDERLYING:
                    if (m_secType.hasUnderlying()) {
                        ContractDetails cdNames = contract.details();
                        // Underlying gets the record's symbol, or an empty string when details are
                        // missing.
                        addSection(new UnderlyingSection(m_sectionsContainer, this, settings, cdNames != null ? cdNames.symbol() : ""));
                    }
                    break;

                case IBOT:
                    if (getGlobalSettings().features().ibotEnabled()) {
                        ibotSection = new AskIBotRow(this, m_sectionsContainer, settings);
                        addSection(ibotSection);
                    }
                    break;

                case FUND:
                    // Fund and bond pages need both the matching instrument kind and the bond and
                    // fund details feature.
                    if (settings.isMutualFund() && getGlobalSettings().features().bondAndFundDetailsEnabled()) {
                        try {
                            FundDescriptionPage section = new FundDescriptionPage(m_sectionsContainer, this, settings);
                            addSection(section);
                            section.load();
                            subscription.initTradesSection();
                        } catch (Exception e) {
                            LogUtils.logError("Failed to initialize " + key.section().getTitle(), e);
                        }
                    }

                    break;

                case BOND:
                    if (settings.isBond() && getGlobalSettings().features().bondAndFundDetailsEnabled()) {
                        addBondSections(settings);
                    }
                    break;

                case CALENDAR:
                    if (isCalendarAvailable()) {
                        try {
                            CalendarSection section = new CalendarSection(m_sectionsContainer, this, settings);
                            addSection(section);
                            section.load();
                            subscription.initCalendarSection();
                        } catch (Exception e) {
                            LogUtils.logError("Failed to initialize " + key.section().getTitle(), e);
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        // Kept for resumeDelegate, which compares it with the persisted flags to decide whether to
        // rebuild.
        m_lastSectionFlags = sectionsMap;

        m_scrollView.scrollTo(0, 0);

        if (enabledBefore) {
            m_scrollView.addFlags(2L);
        }
    }

    private void addSection(ContractDetailsSection section) {
        // A second section with the same code replaces the first in the map; views already added
        // to the container stay.
        m_sections.put(section.code(), section);
    }

    private void clearSections() {
        // Subscription, map and container are all reset. extraSections is not emptied here, but
        // its views disappear with the container's children.
        getSubscription().resetSections();
        m_sections.clear();
        m_sectionsContainer.removeAllViews();
    }

    public ContractDetailsSection findSection(String code) {
        ContractDetailsSection section = m_sections.get(code);
        // Configurable sections win over position sections when both use the same code.
        return section == null ? extraSections.get(code) : section;
    }

    private Map<ContractPageKey, Boolean> getSectionFlags() {
        Map<ContractPageKey, Boolean> sectionsMap = null;
        PersistentSettings settings = UserPersistentStorage.settings();

        if (settings != null) {
            // Saved flags win; when settings are missing or the saved map is null or empty,
            // ContractPageKey.defaults() is used.
            sectionsMap = settings.sectionFlags();

            if (!LogUtils.isEmptyMap(sectionsMap)) {
                return sectionsMap;
            }
        }

        return ContractPageKey.defaults();
    }

    private void addSectionsIfEnabled(ViewGroup container) {
        if (TradingControl.instance().features().positionSectionsEnabled()) {
            addSectionsFromList(container, m_contract.portfolioPositions().positions());
        }
    }

    private void addSectionsFromList(ViewGroup container, List<PositionDetails> positions) {
        // Nothing happens for an empty or absent position list. Otherwise one section per position
        // is added in list order, and all of them get saved expansion and a first update.
        if (PortfolioPositions.hasPositions(positions)) {
            for (int i = 0; i < positions.size(); i++) {
                addPositionSection(PositionSection.create(positions.get(i).key(), container, this, m_contractDetails));
            }

            applySections(extraSections);
        }
    }

    private void addPositionSection(PositionSection section) {
        extraSections.put(section.code(), section);
    }

    private void addBondSections(ContractDescription2 settings) {
        // Bond pages are added in a fixed order: description, features, general.
        BondDescriptionSection section = new BondDescriptionSection(m_sectionsContainer, this, settings);
        addSection(section);

        addSection(new BondFeaturesSection(m_sectionsContainer, this, settings));
        addSection(new BondGeneralSection(m_sectionsContainer, this, settings));
    }

    private void ensureQuoteSubscription() {
        if (m_quoteSubscriber == null) {
            // One quote StateHolder per subscription: an existing one is reused, otherwise a new
            // one is created and stored in the subscription for later screens.
            m_quoteSubscriber = subscription.getContractData();

            if (m_quoteSubscriber == null) {
                m_quoteSubscriber = createQuoteSubscription();
                subscription.setContractData(m_quoteSubscriber);
            }
        }
    }

    private StateHolder createQuoteSubscription() {
        // Optional columns are added for news, the pricing field, extended details, bond details
        // and three feature-gated columns. Each subscription therefore asks only for what this
        // contract and the features need.
        Flags fields = new Flags(quoteFields);
        SubscriptionSet codes = new SubscriptionSet(fieldCodes);

        if (isNewsEnabled()) {
            fields.add(ColumnIds.FIELD_168);
        }

        PersistentSettings settings = UserPersistentStorage.settings();
        if (settings != null && settings.showPricingField()) {
            fields.add(PricingFlags.PRICING_FIELD);
        }

        if (TradingControl.instance().features().extendedDetailsEnabled()) {
            fields.add(ColumnIds.FIELD_116);
        }

        if (getAppConfig().dailyPnlEnabled()) {
            // Chooses "dpl" when the user shows daily P&L, otherwise "dplt"; neither is added when
            // daily P&L is disabled.
            codes.add(AppPreferences.INSTANCE.showDailyPnl() ? "dpl" : "dplt");
        }

        // isBondDetailsEnabled is true only for bonds while bond/fund details are
        // enabled, so these fields are added only then.
        if (isBondDetailsEnabled(m_contract.secType())) {
            fields.add(ColumnIds.FIELD_164).add(ColumnIds.FIELD_163);
            fields.add(ColumnIds.FIELD_180);
        }

        if (TradingControl.instance().features().allowsQuoteField186()) {
            fields.add(ColumnIds.FIELD_186);
        }

        if (TradingControl.instance().features().allowsQuoteField224()) {
            fields.add(ColumnIds.FIELD_224);
        }

        if (TradingControl.instance().features().allowsQuoteField228()) {
            fields.add(ColumnIds.FIELD_228);
        }

        return new StateHolder(this, fields, codes);
    }

    protected void startNewsScrollListener() {
        // With a news provider and logic, the logic listens to scrolling. Without either, the
        // scroll listener is removed so a stale listener from another page does not stay attached.
        if (getCurrentNewsProvider() != null) {
            logger.log("ContractDetailsActivity.startListenScroll getCurrentNewsProvider()=" + getCurrentNewsProvider());
            NewsListLogic logic = getCurrentNewsProvider().logic();
            LogUtils.logRecord(" logic=" + logic);
            if (logic != null) {
                logic.startListenScroll();
            } else {
                m_scrollView.setOnScrollListener(null);
            }
        } else {
            m_scrollView.setOnScrollListener(null);
        }

        if (m_scrollView != null) {
            // Forwards only vertical changes. The provider at each event is looked up again, so
            // switching tabs changes where offsets go.
            m_scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (oldScrollY != scrollY && getCurrentNewsProvider() != null) {
                        getCurrentNewsProvider().onOffsetChanged(scrollY);
                    }
                }
            });
        }
    }

    @Override
    public MarketRecord getContract() {
        return m_contract;
    }

    @Override
    public boolean isActive() {
        return m_allowed;
    }

    @Override
    public ContractDetailsSubscription getSubscription() {
        // Lazy: the first call decides between the restored subscription, when it matches the
        // record, and a new one. Later calls return the same object.
        if (subscription == null) {
            ContractDetailsSubscription restored = getRestoredSubscription();
            if (restored != null && restored.matches(m_contract)) {
                subscription = restored;
            } else {
                subscription = new ContractDetailsSubscription(this, m_contract);
            }
        }
        return subscription;
    }

    @Override
    public BaseSubscription getDefaultState() {
        return getSubscription();
    }

    public double getLastPrice() {
        return parsePrice(m_contract.positionText());
    }

    public static Double parsePrice(String textPrice) {
        // Null, unparsable or zero text all become 0.0. "12.5" gives 12.5 and "abc" gives 0.0; the
        // sign is kept, so "-3" gives -3.0.
        Double lastPrice = NumberUtils.tryParseDouble(textPrice);
        if (LogUtils.isNullOrZero(lastPrice)) {
            lastPrice = 0.0d;
        }
        return lastPrice;
    }

    @Override
    public void addOrderRow(char side, boolean onlyClose, PositionDetails positionDetails) {
        logger.log("createOrder(side=" + side + ", closePosition=" + onlyClose + ")");

        TradingControl global = getGlobalSettings();

        // Proceeds when order entry is not restricted. When it is restricted,
        // handleOrderRestriction shows a toast and returns true, so no order screen opens.
        if (!global.isOrderEntryRestricted() || !handleOrderRestriction()) {
            double desiredQty = 0.0d;

            // For a close, the side comes from the quantity's sign and the passed side is ignored:
            // -100 gives 'B' and 200 gives 'S'. desiredQty keeps the sign.
            if (onlyClose) {
                // The position amount of a partition entry is what PositionSection shows as its position.
                String qty = positionDetails != null ? positionDetails.getFullPath() : m_contract.positionText();
                double value = parsePrice(qty);
                // A zero quantity counts as not negative, so it gives 'S'.
                side = value < 0.0 ? 'B' : 'S';
                desiredQty = value;
            }

            try {
                // The order screen is started through the app's package context; a missing package
                // is logged and the children flag is reset.
                Context context = createPackageContext(ActivityUtils.PACKAGE_NAME, 0);
                Intent intent = new Intent(context, OrderEditActivity.class);
                putContractExtras(intent);
                intent.putExtra("atws.act.contractdetails.orderSize", desiredQty);
                intent.putExtra("atws.act.contractdetails.orderSide", side);
                intent.putExtra("atws.act.contractdetails.orderClose", onlyClose);
                intent.putExtra("atws.activity.orders.sameRecord", true);

                if (positionDetails != null) {
                    intent.putExtra("atws.pportfolio.partition.id", positionDetails.partitionId());
                }

                // The children flag is set before startActivity, so the subscription already
                // reflects the order screen when it starts.
                updateInstanceCount(true);

                startActivity(intent);
            } catch (PackageManager.NameNotFoundException e) {
                updateInstanceCount(false);
                LogUtils.logException(e);
            }
        }
    }

    /**
     * Tells the user why orders cannot be entered now (read-only session or disabled account).
     * True when the order entry must not go ahead.
     */
    private boolean handleOrderRestriction() {
        TradingControl global = getGlobalSettings();
        // Always returns true, so every caller stops once order entry is restricted; only the
        // message differs for read-only sessions.
        int message = global.isReadOnlyFlag() ? R.string.NOTE_READ_ONLY_ACCESS_IS_ENABLED : R.string.NOT_AVAILABLE_FOR_TRADING;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return true;
    }

    private void putContractExtras(Intent order) {
        order.putExtra("atws.contractdetails.data", m_contractData);
        // The index passed along is the subscription state's counter.
        order.putExtra("atws.contractdetails.index", getSubscription().getState().getCounter());
    }

    private void openActivityForContract(Class c, String options) {
        TradingControl global = getGlobalSettings();

        if (global.isOrderEntryRestricted() && handleOrderRestriction()) {
            return;
        }

        // Leaving for an order-related screen dismisses the wheel ad for good, because hideWheelAd
        // drops the reference.
        hideWheelAd();

        Intent intent = new Intent(this, c);
        intent.putExtra("atws.contractdetails.data", m_contractData);

        // Record values are preferred; the selection's conidEx and description sec type fill in
        // when the record has none yet.
        String conidExchange = m_contract.conidEx() != null ? m_contract.conidEx() : m_contractData.conidEx();
        String secType = m_contract.secType() != null ? m_contract.secType() : m_contractData.description().secType();

        intent.putExtra("atws.activity.conidExchange", conidExchange);
        intent.putExtra("atws.activity.secType", secType);

        ContractDetails details = m_contract.details();

        String localSymbol = details != null ? details.symbol() : null;
        String exchange = m_contract.exchange();
        String primaryExchange = m_contract.listingExchange();

        // Without record details, symbol and exchanges come from the quote item. If the item's
        // symbol is just the sec type text, the description's symbol is used instead.
        if (localSymbol == null) {
            QuotePersistentItem pItem = m_contractData.quoteItem();
            String symbol = pItem.symbol(false);

            if (LogUtils.sameText(symbol, secType)) {
                symbol = m_contractData.description().symbol();
            }

            localSymbol = symbol;
            primaryExchange = pItem.primaryExchange();
            exchange = pItem.exchange();
        }

        if (RowInfo.showsExchangeInSymbol(secType) && LogUtils.isNotEmpty(primaryExchange)) {
            // For some security types the primary exchange, when known, is appended to the symbol,
            // for example "ABC" plus " " plus the exchange.
            localSymbol += (" " + primaryExchange);
        }

        intent.putExtra("atws.activity.symbol", localSymbol);
        intent.putExtra("atws.activity.exchange", exchange);
        intent.putExtra("atws.activity.bbo_exchange", m_contract.bboExchange());

        if (options != null) {
            intent.putExtra("atws.contractdetails.misc", options);
        }

        startActivity(intent);
    }

    // -------------------- CHART api -----------------------------------------

    @Override
    public ChartListener getChartDelegate() {
        return m_chartAdapter;
    }

    /** The larger-charts setting changed: the inline chart takes its new height. */
    @Override
    public void release() {
        updateChartSize();
    }

    private ChartPanel createChart(ViewGroup chartLayout, boolean isLandscapeMode) {
        ChartPresenter modelController = getSubscription().chartPresenter();
        // The chart works in chart trader mode: a touch on a chart line goes to ChartLineSelector,
        // and a chosen line opens order editing at its price.
        ChartPanel adapter = new ChartPanel(this, chartLayout, isLandscapeMode, modelController, ChartView.ChartInteractionMode.chartTrader) {
            @Override
            public void onChartTouch(ChartTraderLine chartLine, MotionEvent event) {
                ChartView chart = getChartView();
                ChartLineSelector.handleLineSelect(new ChartLineSelector.ChartLineCallback() {
                    @Override
                    public Context getContext() {
                        return ContractDetailsActivity2.this;
                    }

                    @Override
                    public void onLineAction(Double desiredPrice, OrderReport order, Long lineOrderId) {
                        openOrderFromChart(desiredPrice, order, lineOrderId);
                    }
                }, chartLine, event, chart);
            }
        };

        // The chart view is added to the given holder here; the caller keeps the returned adapter
        // in m_chartAdapter.
        chartLayout.addView(adapter.getView());

        adapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullScreenChart();
            }
        });

        return adapter;
    }

    private void openOrderFromChart(Double desiredPrice, OrderReport order, Long lineOrderId) {
        if (ChartTraderModel.isDebug()) {
            LogUtils.logRecord(" openOrderEditActivity: lineOrderId=" + lineOrderId + "; changedPrice=" + desiredPrice);
        }

        openOrderForReport(order, desiredPrice);
    }

    public void openFullScreenChart() {
        final ActivityStateMask state = getReceiver();
        logger.log("showFullScreenChart() states: " + state);

        // Ignored while the receiver state is paused, so a late click cannot start the full-screen
        // chart from a paused screen.
        if (!state.isPaused()) {
            try {
                Context context = createPackageContext(ActivityUtils.PACKAGE_NAME, 0);
                Intent chartIntent = new Intent(context, FullScreenChartActivity.class);
                putContractExtras(chartIntent);
                startActivity(chartIntent);
            } catch (PackageManager.NameNotFoundException e) {
                logger.err("showFullScreenChart error: " + e, e);
            }
        } else {
            logger.warning("ignored showFullScreenChart: ContractDetailsActivity is paused");
        }
    }

    @Override
    public void updateChartSize() {
        if (m_chartAdapter == null) {
            return;
        }

        // Width comes from the root view, so this gives zeros before the first layout, which is
        // why callers wait for globalLayoutCalled.
        final int width = m_rootView.getWidth();
        final int defChartHeight = getDefaultChartHeight(width);

        logger.log("updateChartSize() width=" + width + "; defChartHeight=" + defChartHeight + "; chartAdapter=" + m_chartAdapter);
        // The stamp is stored before sizing, so resumeDelegate resizes only after the preference
        // changes again.
        m_lastChartStamp = AppPreferences.INSTANCE.chartFillsScreen();

        m_chartAdapter.setChartSize(width, defChartHeight);
        m_chartAdapter.getView().requestLayout();
        m_rootView.requestLayout();
    }

    private int getDefaultChartHeight(int width) {
        // In fill-screen mode the height is the root height minus the source view, the button row
        // (or the error row when order entry is off) and the watermark. Otherwise the ratio is
        // 27:14 with integer division: width 1080 gives 560.
        return AppPreferences.INSTANCE.chartFillsScreen()
                ? m_rootView.getHeight() - m_collapsingToolbar.findViewById(R.id.source).getHeight()
                                          - ResourceLookup.getDimensionPixels(isOrderEntryEnabled() ? R.dimen.ct_new_button_height : R.dimen.cd_error_height)
                                          - m_watermarkView.getHeight()
                : width * 14 / 27;
    }

    private void selectPage(ContractPage selectedSection) {
        showPageView(selectedSection);

        if (selectedSection == ContractPage.PAGE_RESEARCH) {
            // The HTML is read before loading, and the height check runs only when it was not
            // blank. onResearchLoaded runs the check again after data arrives.
            final String researchHtml = subscription.researchHtml();

            m_researchPanel.loadData(new Runnable() {
                @Override
                public void run() {
                    boolean noHtml = LogUtils.isBlank(researchHtml);
                    logger.log("noFlip.loadData().run() researchHtml.isNull=" + noHtml);
                    // Blank research skips the check; the flipper keeps its current height until
                    // research data arrives.
                    if (!noHtml) {
                        scheduleHeightCheck();
                    }
                }
            });
        } else {
            scheduleHeightCheck();
        }
    }

    private void showReportsPage() {
        // The page is stored in the subscription before it is shown, so getCurrentNewsProvider and
        // recheckHeight see the new page.
        getSubscription().setPage(ContractPage.PAGE_REPORTS);
        showPageView(ContractPage.PAGE_REPORTS);
    }

    private void showNewsPage() {
        getSubscription().setPage(ContractPage.PAGE_NEWS);
        showPageView(ContractPage.PAGE_NEWS);
    }

    private void showPageView(ContractPage selectedSection) {
        View currentSection = null;

        switch (selectedSection) {
            case PAGE_NEWS:
                currentSection = m_newsContainer;
                break;
            case PAGE_RESEARCH:
                currentSection = m_researchPanel.view();
                break;
            case PAGE_REPORTS:
                currentSection = m_reportsContainer;
                break;
            default:
                break;
        }

        // The flipper holds only the chosen page's view: it is cleared, the view is added, and
        // child 0 is displayed.
        m_newsFlipper.removeAllViews();
        m_newsFlipper.addView(currentSection);
        m_newsFlipper.setDisplayedChild(0);
    }

    public void onResearchLoaded() {
        logger.log("onResearch() got research html from backend " + m_contract.details());

        // onResearchLoaded may be called off the UI thread, so the panel update is posted; after
        // showData the flipper height is checked again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_researchPanel.showData(new Runnable() {
                    @Override
                    public void run() {
                        recheckHeight();
                    }
                });
            }
        });
    }

    private void showResearchPage() {
        getSubscription().setPage(ContractPage.PAGE_RESEARCH);

        // Unlike selectPage, this loads without checking height; the tab handler calls
        // onResearchLoaded right after it.
        m_researchPanel.loadData(new Runnable() {
            @Override
            public void run() {
                logger.log("showResearch().loadData.run()");
            }
        });

        showPageView(ContractPage.PAGE_RESEARCH);
    }

    private ContractDetailsActivityDelegate getCurrentNewsProvider() {
        ContractDetailsActivityDelegate provider = null;
        // Null when news is disabled. Otherwise news maps to the news section, and both research
        // and reports map to the reports section.
        if (isNewsEnabled()) {
            ContractPage selectedSection = getSubscription().page();

            switch (selectedSection) {
                case PAGE_NEWS:
                    provider = m_newsSection;
                    break;
                case PAGE_RESEARCH:
                case PAGE_REPORTS:
                    provider = m_reportsSection;
                    break;
                default:
                    break;
            }
        }
        return provider;
    }

    static void refreshNewsList(NewsListCallback item) {
        NewsListLogic logic = item.getNewsListLogic();
        ListView newsList = item.getListView();
        // Binds only when both the logic and the list exist.
        if (logic != null && newsList != null) {
            ViewUtils.bindList(logic.getAdapter(), newsList);
        }
    }

    public BoundTableAdapter getNewsTableModel() {
        BoundTableAdapter newsModel = null;
        // Null when the news section or its logic is missing, for example when news is disabled.
        if (m_newsSection != null) {
            NewsListLogic logic = m_newsSection.logic();
            if (logic != null) {
                newsModel = logic.getAdapter();
            }
        }

        return newsModel;
    }

    public ListView getNewsListView() {
        return m_newsSection == null ? null : m_newsSection.listView();
    }

    public BoundTableAdapter getReportsTableModel() {
        NewsListLogic logic = m_reportsSection.logic();
        return logic == null ? null : logic.getAdapter();
    }

    public ListView getReportsListView() {
        return m_reportsSection.listView();
    }

    private void setupTabs() {
        // Tabs are added as news, research, reports; the one matching the subscription's page
        // starts selected.
        ContractPage selectedSection = getSubscription().page();
        m_tabLayout.addTab(m_tabLayout.newTab().setText(R.string.NEWS_CAPITAL), selectedSection == ContractPage.PAGE_NEWS);
        m_tabLayout.addTab(m_tabLayout.newTab().setText(R.string.RESEARCH_), selectedSection == ContractPage.PAGE_RESEARCH);
        m_tabLayout.addTab(m_tabLayout.newTab().setText(R.string.REPORTS_CAPITAL), selectedSection == ContractPage.PAGE_REPORTS);

        m_tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                final int position = tab.getPosition();
                // The tab position picks the page. News and reports check height at once; research
                // goes through onResearchLoaded.
                switch (position) {
                    case 0:
                        showNewsPage();
                        scheduleHeightCheck();
                        break;

                    case 1:
                        showResearchPage();
                        onResearchLoaded();
                        break;

                    case 2:
                        showReportsPage();
                        scheduleHeightCheck();
                        break;

                    default:
                        break;
                }

                // After a switch the current provider's adapter is notified and the scroll
                // listener is rebound to the new provider.
                ContractDetailsActivityDelegate newsProvider = getCurrentNewsProvider();
                NewsListLogic logic = newsProvider == null ? null : newsProvider.logic();
                BoundTableAdapter tableModel = logic == null ? null : logic.getAdapter();
                if (tableModel != null) {
                    tableModel.notifyDataSetChanged();
                }
                startNewsScrollListener();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void updateTabVisibility() {
        boolean showTabs = hasOrdersSection();

        // Acts only when visibility must change. The news label appears only when tabs are hidden
        // and news is on.
        if (m_tabLayout.getVisibility() == View.VISIBLE != showTabs) {
            ActivityUtils.setVisible(m_tabLayout, showTabs);
            ActivityUtils.setVisible(m_tabsSeparator, showTabs);
            ActivityUtils.setVisible(m_newsLabelView, !showTabs && isNewsEnabled());

            // When tabs are hidden while news is on, the news tab is selected so the flipper shows
            // news under the plain label.
            if (!showTabs && isNewsEnabled()) {
                m_tabLayout.getTabAt(0).select();
            }
        }
    }

    private void scheduleHeightCheck() {
        logger.log("reCheckHeightOrDelayed() m_globalLayoutListenerCalled=" + globalLayoutCalled);

        // Before the first layout the check is only marked pending; GlobalLayoutListener runs it
        // later.
        if (globalLayoutCalled) {
            recheckHeight();
        } else {
            logger.log("  scheduled reCheckHeightAfterFirstLayout");
            m_reCheckPending = true;
        }
    }

    private void recheckHeight() {
        // A finishing or destroyed screen is left alone, since the flipper and panels may already
        // be detached.
        if (isActivityFinished()) {
            logger.log("reCheckHeight() activity already paused or destroyed (states=" + getActivityState() + ") - do nothing");
            return;
        }

        // Nothing happens when the flipper has no current child. currentViewHeight is used only
        // for logging.
        View currentView = m_newsFlipper.getCurrentView();
        if (currentView != null) {
            final int currentViewHeight = measureView(currentView);
            final int flipperHeight = m_newsFlipper.getHeight();

            final ContractPage showMode = getSubscription().page();
            final boolean showResearch = showMode == ContractPage.PAGE_RESEARCH;
            logger.log("reCheckHeight() showMode=" + showMode + "; showResearch=" + showResearch + "; currentView=" + currentView + "; flipperHeight=" + flipperHeight);

            if (showResearch) {
                resetViewHeight(m_researchPanel.errorView());
                resetViewHeight(m_researchPanel.view());
            }

            resetViewHeight(currentView);

            // After its height is reset to wrap_content, the view is measured again to get its
            // natural height.
            currentView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final int targetHeight = currentView.getMeasuredHeight();

            logger.log(" currentViewHeight=" + currentViewHeight + "; targetHeight=" + targetHeight);

            // delta compares the page's natural height with the flipper's current height; only a
            // non-zero delta relays out the flipper.
            final int delta = targetHeight - flipperHeight;

            // Children other than the shown page are squeezed to 10 px.
            for (int i = m_newsFlipper.getChildCount() - 1; i >= 0; i--) {
                View child = m_newsFlipper.getChildAt(i);
                if (child != currentView) {
                    setViewHeight(child, 10);
                }
            }

            // Research gets its exact measured height; news and reports wrap content. Example:
            // target 1200 and flipper 800 give delta 400, so the research flipper is set to 1200.
            if (delta != 0) {
                setViewHeight(m_newsFlipper, showResearch ? targetHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
                m_newsFlipper.invalidate();
                m_newsFlipper.requestLayout();
            }
        }
    }

    protected static int measureView(View view) {
        int currentViewHeight = view.getHeight();

        // A view with zero height that is not on screen is measured instead.
        if (currentViewHeight == 0 && !view.isShown()) {
            view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            currentViewHeight = view.getMeasuredHeight();
            logger.log(" zero view height; panel not yet shown; measuredHeight=" + currentViewHeight);
        }

        return currentViewHeight;
    }

    private static void setViewHeight(View view, int height) {
        if (view != null) {
            // Only the layout parameter changes; callers request layout themselves, as
            // recheckHeight does.
            view.getLayoutParams().height = height;
        }
    }

    private static void resetViewHeight(View view) {
        setViewHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void attachAdapter(ListView listView, TableModelAdapter adapter) {
        // The adapter is set before it subscribes, so the first data it receives has a list to
        // show in.
        listView.setAdapter((BaseListAdapter) adapter);
        adapter.subscribe();
    }

    @Override
    public void detachAdapter(TableModelAdapter adapter) {
        adapter.unsubscribe();
    }

    private void updateOrderPanel(boolean wheelSupported) {
        // The order entry area needs both order entry and a wheel-capable type code.
        detailsPanel.setOrderEntryVisible(isOrderEntryEnabled() && wheelSupported);
    }

    private void updateWheelAd(boolean wheelSupported) {
        if (wheelAd != null) {
            wheelAd.setVisible(isOrderEntryEnabled() && wheelSupported);
        }
    }

    private void hideWheelAd() {
        // Dismisses and forgets the ad, so later calls to updateWheelAd and showWheelAd do
        // nothing.
        if (wheelAd != null) {
            wheelAd.dismiss();
            wheelAd = null;
        }
    }

    private void updateDetailsPanel(boolean value) {
        detailsPanel.setDetailsVisible(isOrderEntryEnabled() && value);
    }

    @Override
    public void setOrdersVisible(boolean visible) {
        getSubscription().setOrdersVisible(visible);
    }

    @Override
    protected int getTableViewId() {
        return R.id.live_orders_list;
    }

    @Override
    public void onStateChanged(MarketRecord stateHolder) {
        // May be called from a market data thread; the work is posted to the UI thread.
        runOnUiThread(refreshRunnable);
    }

    /** Shows the contract's data again, on the UI thread. */
    @Override
    public void refreshData() {
        runOnUiThread(refreshRunnable);
    }

    private void refreshContractData() {
        String conidType = m_contract.typeCode();

        // The performance page loads here when createSections could not, because the type was not
        // supported yet; isLoaded keeps it to one load.
        if (PerformanceDetailsSubscription.isSupported(conidType)) {
            ContractDetailsSection section = findSection(ContractPageKey.PERFORMANCE_DETAILS.code());
            PerformanceDetailsPage perfSection = (PerformanceDetailsPage) section;

            if (perfSection != null && !perfSection.isLoaded()) {
                perfSection.load();
                subscription.initPositionSection();
            }
        }

        // Position sections are rebuilt or updated before the title and panels.
        refreshSections();

        // The title comes from listing exchange and sec type. When that is blank, the selection's
        // description is used, or an empty string when there is no selection.
        String title = ViewUtils.buildDescription(m_contract.listingExchange(), m_contract.secType());
        String suggestedTitle = m_contract.suggestedTitle();

        if (LogUtils.isBlank(title)) {
            ContractDescription2 contract = null;
            if (m_contractData != null) {
                contract = m_contractData.description();
            }
            title = contract != null ? ViewUtils.descriptionOf(contract) : "";
        }

        ContractDetails localContract = m_contract.details();
        String localName = localContract != null ? localContract.symbol() : null;
        // Falls back to the selection's symbol when the record has no details.
        if (localName == null) {
            localName = m_contractData.description().symbol();
        }

        CharSequence namedTitle = buildTitleText(m_contract.secType(), m_contract.combo(), localName, title, suggestedTitle, m_contract.displayExchange());
        updateTitleText(namedTitle);

        // The calendar section gets the current symbol on each refresh.
        if (isCalendarAvailable()) {
            ContractDetailsSection section = findSection(ContractPageKey.CALENDAR.code());
            CalendarSection calendarSection = (CalendarSection) section;

            if (calendarSection != null) {
                calendarSection.setSymbol(localName);
            }
        }

        m_priceHelper.onStateChanged(m_contract);

        // Wheel support of the type code drives both the order panel and the wheel ad.
        boolean canShowDetails = MarketDataAvailability.supportsWheelOrder(conidType);

        updateOrderPanel(canShowDetails);
        updateWheelAd(canShowDetails);
        if (getGlobalSettings().features().extendedDetailsEnabled()) {
            updateDetailsPanel(m_contract.hasExtendedDetails());
        }
        updateTabVisibility();

        // Runs the first time a trading restriction appears, and whenever tradability changes
        // after that. Example: lastCanTrade true and isTradable now false hides the trade buttons
        // and shows the notice.
        if ((lastCanTrade == null && m_contract.tradingRestriction() != null)
                || (lastCanTrade != null && isTradable() != lastCanTrade)) {
            detailsPanel.setBookTraderVisible(isOrderEntryEnabled() && isTradingAllowedNow());
            initEmptyLabel();
            buttonsPanel.update();
            ViewUtils.setVisible(m_fab, !buttonsPanel.hasNoVisibleButtons());

            // lastCanTrade is updated only while a restriction is present, so a later refresh
            // without one leaves the stored value as it was.
            if (m_contract.tradingRestriction() != null) {
                lastCanTrade = isTradable();
            }
        }

        // The derivative sec types string is passed in as the exchange argument.
        updateComboButtons(m_contract.derivativeSecTypes(), m_contractDetails.supportsSpreads());
    }

    private void updateTitleText(CharSequence namedTitle) {
        // The title is set only when it has text and differs from what is shown. The ibot row
        // always receives it, empty or not.
        if (m_titleView != null && LogUtils.hasText(namedTitle) && !LogUtils.sameText(m_titleView.getText(), namedTitle)) {
            m_titleView.setText(namedTitle);
        }

        if (ibotSection != null) {
            ibotSection.setInfoText(namedTitle);
        }
    }

    static CharSequence buildTitle(ContractDescription2 description) {
        // Uses the description's own fields, so the toolbar has a title before any market data
        // arrives.
        return buildTitleText(description.secType(), description.combo(), description.symbol(), description.description(), description.suggestedTitle(), description.exchange());
    }

    public static CharSequence buildTitleText(String secType, ComboContract combo, String symbol, String description, String suggestedTitle, String exchange) {

        CharSequence title = description;
        SecType cdSecType = SecType.fromCode(secType);
        // Combos and spreads show the styled description and exchange, without the suggested
        // title.
        if (cdSecType == SecType.BAG || (combo != null && combo.isSpread())) {
            title = buildStyledTitle(description, null, exchange);
        } else if (cdSecType == SecType.STK || cdSecType == SecType.CFD || cdSecType == SecType.IND) {
            // Stocks, CFDs and indexes use the plain description, or the symbol when the
            // description is empty.
            title = LogUtils.hasText((CharSequence) description) ? description : LogUtils.orEmpty(symbol);
        } else if (cdSecType == SecType.FUT) {
            // With the feature on, futures show the suggested title (or the symbol) first, then
            // the description and exchange in the smaller style; otherwise they show the plain
            // description.
            if (TradingControl.instance().features().styledFuturesTitle()) {
                title = buildStyledTitle(!LogUtils.hasText((CharSequence) suggestedTitle) ? symbol : suggestedTitle,
                                         description, exchange);
            } else {
                title = new SpannableString(LogUtils.orEmpty(description));
            }
        } else if (cdSecType == SecType.OPT
                 || cdSecType == SecType.FOP
                 || cdSecType == SecType.WAR
                 || cdSecType == SecType.IOPT) {
            // Options, futures options, warrants and index options take the same styled form as
            // every other type.
            title = buildStyledTitle(description, suggestedTitle, exchange);
        } else {
            title = buildStyledTitle(description, suggestedTitle, exchange);
        }

        return title;
    }

    public static SpannableString buildStyledTitle(String description, String suggestedTitle, String exchange) {
        StringBuilder tb = new StringBuilder();
        // The description stays at normal size, and the suggested title and exchange are shrunk to
        // 80%. "ABC" with "T1" and "EX" gives "ABC T1 EX", with the span over indexes 3 to 9.
        if (!LogUtils.hasText((CharSequence) description)) {
            description = "";
        }
        tb.append(description);
        if (LogUtils.hasText((CharSequence) suggestedTitle)) {
            tb.append(" ");
            tb.append(suggestedTitle);
        }
        if (LogUtils.hasText((CharSequence) exchange)) {
            tb.append(" ");
            tb.append(exchange);
        }

        final String text = tb.toString();
        SpannableString title = new SpannableString(text);
        // With neither extra part, the span is empty (start equals end), so the whole title stays
        // normal size.
        RelativeSizeSpan marketSpan = new RelativeSizeSpan(0.8f);
        title.setSpan(marketSpan, description.length(), title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

    private void setupNextPrevButtons(int count) {
        View bPrev = findViewById(R.id.prev_contract_Button);
        ViewUtils.setAccessibility(bPrev, R.string.PREV_BUTTON, "PREVIOUS_BTN");
        View bNext = findViewById(R.id.next_contract_Button);
        ViewUtils.setAccessibility(bNext, R.string.NEXT_BUTTON, "NEXT_BTN");
        // One contract or none hides both buttons, since there is nothing to move to.
        if (count <= 1) {
            bNext.setVisibility(View.GONE);
            bPrev.setVisibility(View.GONE);
        } else {
            bPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateContract(-1);
                }
            });
            bNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateContract(+1);
                }
            });
        }
    }

    private void navigateContract(int delta) {
        logger.log("onNextPrevContract(delta=" + delta + ")");
        // Once set, further taps are ignored; this screen finishes right after starting the next
        // one.
        if (m_navigating) {
            return;
        }

        m_navigating = true;
        Bundle extras = getIntent().getExtras();
        Parcelable[] infos = extras.getParcelableArray("atws.quotes.contracts");
        int size = infos.length;
        for (int i = 0; i < size; i++) {
            ContractSelection info = (ContractSelection) infos[i];
            // The current contract is found in the list by quote item id.
            if (info.quoteItem().id().equals(m_contractData.quoteItem().id())) {
                // Wraps around at both ends: with 5 contracts, index 0 and delta -1 give (0 - 1 +
                // 5) % 5 = 4.
                int index = (i + delta + size) % size;

                Intent intent = new Intent(this, ComponentLocator.activities().contractDetails());
                intent.putExtra("atws.contractdetails.data", infos[index]);
                intent.putExtra("atws.quotes.contracts", infos);
                // The next screen receives the current page's ordinal.
                intent.putExtra("atws.contractdetails.research", getSubscription().page().ordinal());
                startActivity(intent);
                finish();
                return;
            }
        }
    }

    private boolean isTradingAllowedNow() {
        return !isDisabledType() && !m_secType.isSynthetic();
    }

    private void updateComboButtons(String exchange, boolean canLite) {
        if (detailsPanel != null) {
            // Option chain appears when the derivative types contain the OPT code; future spread
            // needs the FUT code and spread support.
            detailsPanel.setOptionChainVisible(!LogUtils.isBlank((CharSequence) exchange) && exchange.contains(SecType.OPT.code()));
            detailsPanel.setFutureSpreadVisible(!LogUtils.isBlank((CharSequence) exchange) && exchange.contains(SecType.FUT.code()) && canLite);
        }
    }

    @Override
    public void onOptionsClick() {
        String conidex = m_contract.conidEx();
        String symbol = m_contract.details().symbol();
        // Futures open a chain of futures options; everything else opens options. Request code
        // 100.
        String secType = SecType.FUT.equals(SecType.fromCode(m_contract.secType())) ? SecType.FOP.code() : SecType.OPT.code();
        boolean tradeBuilder = false;

        Intent intent = OptionChainActivity.createIntent(this, conidex, symbol, secType, tradeBuilder);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onWebappOptionsClick() {
        ContractDetails cd = m_contract != null ? m_contract.details() : null;
        String symbol = cd != null ? cd.symbol() : null;
        String companyName = cd != null ? cd.companyName() : null;

        if (m_contract != null) {
            ComboContract combo = m_contract.combo();
            // Nothing opens without a combo, because its conid identifies the underlying.
            if (combo != null) {
                String contractSecType = m_contract.secType();
                String conid = String.valueOf(combo.conid());
                String secType = SecType.FUT.equals(SecType.fromCode(contractSecType)) ? SecType.FOP.code() : SecType.OPT.code();
                boolean tradeBuilder = false;

                Intent intent = WebAppComboActivity.createIntent(this, conid, symbol, contractSecType, companyName, secType, tradeBuilder);
                startActivityForResult(intent, 100);
            }
        }
    }

    @Override
    public void onFuturesClick() {
        ComboContract combo = m_contract.combo();
        String symbol = m_contract.details().symbol();
        // Only a contract whose sec type is FUT opens the spread screen.
        if (m_contract.secType().equals(SecType.FUT.code())) {
            boolean tradeBuilder = false;
            Intent intent = FutureSpreadActivity.createIntent(this, Integer.toString(combo.conid()), combo.comboDescription(), symbol, tradeBuilder);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void showLegsDetails() {
        Intent intent = new Intent(this, ComponentLocator.activities().comboLegs());
        ComboContract combo = m_contract.combo();
        if (combo != null) {
            ArrayList<String> conids = new ArrayList<String>();
            // The legs screen gets each leg's conidEx in leg order, together with the combo's own
            // conidEx.
            for (ComboContract.ComboLeg leg : combo.legs()) {
                conids.add(leg.contract().conidEx());
            }
            intent.putExtra("atws.combo.contractdetails.legs.conids", conids);
            intent.putExtra("atws.activity.conidExchange", m_contract.conidEx());
            intent.putExtra("atws.activity.legs.position", (String) null);
            startActivity(intent);

        } else {
            LogUtils.logFailure("No conidEx");
        }
    }

    @Override
    public void onBookTraderClick() {
        logger.log("openBookTrader()");
        openActivityForContract(BookTraderActivity.class, null);
    }

    @Override
    public void onWheelClick() {
        logger.log("openWheelOrder()");
        // Types with a portrait wheel pass an empty misc option; all others pass
        // "force_landscape".
        boolean isStockWheel = MarketDataAvailability.usesPortraitWheel(m_contract.typeCode());
        String miscExtra = isStockWheel ? "" : "force_landscape";
        openActivityForContract(SwiftOrderActivity.class, miscExtra);
    }

    private void openSectionEditor() {
        startActivity(new Intent(this, CdSectionEditorActivity.class));
    }

    @Override
    public void onWatchlistClick() {
        // The watchlist dialog is created in onCreateDialog and gets its items in onPrepareDialog.
        showDialog(127);
    }

    /** Closes the put (true) or the call (false) side of the combo position. */
    @Override
    public void closeSide(boolean puts) {
        getSubscription().closeCombo(puts);
    }

    public void exerciseOption() {
        logger.log("exerciseOption()");
        // Goes through the same restriction check and wheel ad dismissal as the other contract
        // screens.
        openActivityForContract(OptionExerciseActivity.class, null);
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        // Buy, sell, close, wheel, full-screen chart, chart settings and sections are always
        // listed; book trader only when isTradingAllowedNow. The last argument is each item's
        // fixed identifier.
        List<PageConfigMenuItem<? extends Object>> items = new ArrayList<>();
        Runnable commandRunnable = null;
        commandRunnable = new Runnable() {
            @Override
            public void run() {
                addOrderRow('B', false, null);
            }
        };
        items.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.BUY), PageConfigMenuItem.MenuItemType.ACTION, commandRunnable, null, "Buy"));

        commandRunnable = new Runnable() {
            @Override
            public void run() {
                addOrderRow('S', false, null);
            }
        };
        items.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.SELL), PageConfigMenuItem.MenuItemType.ACTION, commandRunnable, null, "Sell"));

        commandRunnable = new Runnable() {
            @Override
            public void run() {
                // 'B' is passed for the close entry, but addOrderRow replaces the side from the
                // position's sign.
                addOrderRow('B', true, null);
            }
        };
        items.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.CLOSE_POSITION), PageConfigMenuItem.MenuItemType.ACTION, commandRunnable, null, "ClosePosition"));

        // Book trader is left out for non-tradable and synthetic types.
        if (isTradingAllowedNow()) {
            commandRunnable = new Runnable() {
                @Override
                public void run() {
                    onBookTraderClick();
                }
            };
            items.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.BOOK_TRADER_BUTTON), PageConfigMenuItem.MenuItemType.ACTION, commandRunnable, null, "BookTrader"));
        }

        commandRunnable = new Runnable() {
            @Override
            public void run() {
                onWheelClick();
            }
        };
        items.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.ORDER_ENTRY_WHEEL), PageConfigMenuItem.MenuItemType.ACTION, commandRunnable, null, "SwiftOrderEntry"));

        commandRunnable = new Runnable() {
            @Override
            public void run() {
                openFullScreenChart();
            }
        };
        items.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.FULL_SCREEN_CHART), PageConfigMenuItem.MenuItemType.ACTION, commandRunnable, null, "FullScreenChart"));

        commandRunnable = new Runnable() {
            @Override
            public void run() {
                showDialog(40);
            }
        };
        items.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.CHART_SETTINGS), PageConfigMenuItem.MenuItemType.ACTION, commandRunnable, null, "ChartSettings"));

        commandRunnable = new Runnable() {
            @Override
            public void run() {
                openSectionEditor();
            }
        };
        items.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.SECTIONS), PageConfigMenuItem.MenuItemType.ACTION, commandRunnable, null, "Sections"));

        return items;
    }

    public static boolean isBondDetailsEnabled(String secType) {
        TradingControl global = getGlobalSettings();
        // True only for bond sec types while the bond and fund details feature is on.
        return global.features().bondAndFundDetailsEnabled() && SecType.BOND.matches(secType);
    }

    private PerformanceDetailsWebWrapper getPerformanceView() {
        ContractDetailsSection section = findSection(ContractPageKey.PERFORMANCE_DETAILS.code());
        // Expects the section stored under this code to be a PerformanceDetailsPage; returns null
        // when it was never created.
        return section != null ? ((PerformanceDetailsPage) section).webWrapper() : null;
    }

    private PerformanceDetailsWebWrapper getFundView() {
        ContractDetailsSection section = findSection(ContractPageKey.FUND.code());
        return section != null ? ((FundDescriptionPage) section).webWrapper() : null;
    }

    private PerformanceDetailsWebWrapper getCalendarView() {
        ContractDetailsSection section = findSection(ContractPageKey.CALENDAR.code());
        return section != null ? ((CalendarSection) section).webWrapper() : null;
    }

    @Override
    public PerformanceDetailsWebWrapper getWebViewWrapper(WebAppScreen.ScreenType type) {
        PerformanceDetailsWebWrapper webWrapper = null;

        // Unknown screen types are logged, and the method returns null.
        switch (type) {
            case PERF:
                webWrapper = getPerformanceView();
                break;
            case MFUNDS:
                webWrapper = getFundView();
                break;
            case CALENDAR:
                webWrapper = getCalendarView();
                break;
            default:
                logger.error("WebViewWrapper from ContractDetailsActivity is requested for unknown screenType = " + type);
                break;
        }

        return webWrapper;
    }

    public RelatedPositionsAdapter getRelatedPositionsModel() {
        // Null when no related positions section was created.
        return relatedPositions == null ? null : relatedPositions.model();
    }

    @Override
    public void refreshSections() {
        // Runs only after createSections made the position container; without it there are no
        // position sections to update.
        if (positionContainer != null) {
            if (hasPositionSections(getContract())) {
                PortfolioPositions portfolioPositions = m_contract.portfolioPositions();
                if (portfolioPositions != null) {
                    List<PositionDetails> positions = portfolioPositions.positions();
                    // A different count rebuilds all position sections: 2 sections and 3 positions
                    // clears both and creates 3.
                    if (extraSections.size() != positions.size()) {
                        positionContainer.removeAllViews();
                        extraSections.clear();
                        addSectionsFromList(positionContainer, positions);
                    }

                    // Sections and positions are paired by index, which depends on extraSections
                    // keeping list order.
                    int index = 0;
                    for (PositionSection section : extraSections.values()) {
                        PositionDetails positionModel = positions.get(index++);
                        section.update(m_contract, positionModel);

                        // The partition from the intent is expanded once, then cleared.
                        if (m_partitionId != null && positionModel.key().equals(m_partitionId)) {
                            section.setExpanded(true);
                            m_partitionId = null;
                        }
                    }
                }
            } else {
                // When position sections no longer apply, all of them are removed.
                positionContainer.removeAllViews();
                extraSections.clear();
            }
        }
    }

    public void openTipRanks(TipRanksUrlFormer.LinkType type, CharSequence[] availability) {
        Intent intent = new Intent(this, TipRanksActivity.class);
        // The widget type is passed by enum name together with the availability labels and the
        // subscription's contract description.
        intent.putExtra("tipranks_widget", type.name());
        intent.putExtra("tipranks_widget_availability", availability);
        intent.putExtra("ticker", subscription.getContractDescription());
        startActivity(intent);
    }

    @Override
    public void addEvent(String title, String description, long time) {
        // The event is stored first so a permission callback can retry it; it is cleared when the
        // add succeeds at once.
        pendingCalendarRequestData = new CalendarManager.EventData(title, description, time);
        if (CalendarManager.addEventWithPermission(pendingCalendarRequestData, this, getContentResolver(), this, true)) {
            pendingCalendarRequestData = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 7 the pending event is tried again with false as the last argument. A
        // failure shows a toast, and the pending event is cleared either way.
        if (requestCode == 7) {
            if (!CalendarManager.addEventWithPermission(pendingCalendarRequestData, this, getContentResolver(), this, false)) {
                Toast.makeText(this, R.string.CALENDAR_PERMISSIONS_NEEDED, Toast.LENGTH_SHORT).show();
            }
            pendingCalendarRequestData = null;
        }
    }

    @Override
    public void onCalendarsLoaded(List<CalendarManager.CalendarEntry> calendars, CalendarManager.EventData eventData) {
        // calendarHelper chooses the calendar from the loaded list for the event.
        calendarHelper.chooseCalendar(calendars, eventData, this);
    }

    @Override
    public void onExportComplete() {
        Toast.makeText(this, R.string.CALENDAR_EXPORT_COMPLETE, Toast.LENGTH_SHORT).show();
    }

    // ------------------------------------------------- inner classes -------------------------------------------------

    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            logger.log("onGlobalLayout");

            // Removed first, so the listener runs only on the first layout.
            m_rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            updateChartSize();

            if (m_chartAdapter != null) {
                subscription.chartPresenter().onLayout();
            }

            // A height check asked for before layout runs here, before globalLayoutCalled is set.
            if (m_reCheckPending) {
                recheckHeight();
            }

            // From here on, scheduleHeightCheck and resumeDelegate act at once; the first full
            // data refresh follows.
            globalLayoutCalled = true;
            refreshContractData();
        }
    }

    private class NewsSection extends ContractDetailsActivityDelegate {
        NewsSection() {
            super(ContractDetailsActivity2.this);

            // With news on, the list and its logic are set up and flag 2 is added to the scroll
            // view; otherwise the news container is hidden.
            if (isNewsEnabled()) {
                setListView((ListView) findViewById(R.id.news_list));
                setListener(new NewsListLogic(this) {
                    @Override
                    protected NewsTableAdapter createAdapter(Activity activity, NewsTablePresenter m_logic, NewsListCallback newsListData) {
                        return new ContractDetailsListAdapter((ContractDetailsActivity2) activity, m_logic, newsListData);
                    }
                });
                // Flag 2 is added whenever a news or reports list is set up.
                m_scrollView.addFlags(2L);
            } else {
                findViewById(R.id.news_container).setVisibility(View.GONE);
            }
        }

        @Override
        public NewsHost newsHost() {
            return getSubscription().news();
        }

        @Override
        public View container() {
            return findViewById(R.id.news_container);
        }

        @Override
        public TextView label() {
            return (TextView) findViewById(R.id.news_label);
        }

        @Override
        public void onOffsetChanged(int verticalOffset) {
            // Scrolling animates the FAB only when the buttons panel has a visible button.
            if (!buttonsPanel.hasNoVisibleButtons()) {
                fabAnimator.animate(false, verticalOffset);
            }
        }
    }

    private class ReportsSection extends ContractDetailsActivityDelegate {
        ReportsSection() {
            super(ContractDetailsActivity2.this);

            // The reports list is set up only when hasOrdersSection holds; otherwise its container
            // is hidden.
            if (hasOrdersSection()) {
                setListView((ListView) findViewById(R.id.reports_list));
                setListener(new NewsListLogic(this) {
                    @Override
                    protected NewsTableAdapter createAdapter(Activity activity, NewsTablePresenter m_logic, NewsListCallback newsListData) {
                        return new ContractDetailsListAdapter((ContractDetailsActivity2) activity, m_logic, newsListData);
                    }
                });
                m_scrollView.addFlags(2L);
            } else {
                findViewById(R.id.reports_container).setVisibility(View.GONE);
            }
        }

        @Override
        public NewsHost newsHost() {
            return getSubscription().reports();
        }

        @Override
        public View container() {
            return findViewById(R.id.reports_container);
        }

        @Override
        public TextView label() {
            // Reports have no own label.
            return null;
        }

        @Override
        public void onOffsetChanged(int verticalOffset) {
            if (!buttonsPanel.hasNoVisibleButtons()) {
                fabAnimator.animate(false, verticalOffset);
            }
        }
    }

    private final class ButtonsPanel {
        final int panelId;

        private LinearLayout panel;
        private TextView notAvailableText;
        private View sellButton;
        private View buyButton;
        private View chartButton;
        private boolean noButtonsVisible;

        /**
         * Fields stay null when the layout has no panel with this id.
         */
        private ButtonsPanel(int id) {
            panelId = id;
            View panelContainer = findViewById(id);
            // Everything below assumes that a panel which exists contains the chart, buy, sell and
            // notice views.
            if (panelContainer != null) {
                panel = (LinearLayout) panelContainer;
                chartButton = panel.findViewById(R.id.full_chart);
                buyButton = panel.findViewById(R.id.btn_buy);
                sellButton = panel.findViewById(R.id.btn_sell);
                notAvailableText = (TextView) panel.findViewById(R.id.notAvailableForTrading);
                // Tapping the notice shows its full text, which the panel may cut to two or three
                // lines.
                notAvailableText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(ContractDetailsActivity2.this, notAvailableText.getText().toString(), Toast.LENGTH_LONG).show();
                    }
                });

                // Order is fixed before update sets visibility; noButtonsVisible is then true
                // unless one of the three buttons is visible.
                arrangeButtons();
                update();
                noButtonsVisible = true;

                for (View button : new View[] { chartButton, buyButton, sellButton }) {
                    if (button.getVisibility() == View.VISIBLE) {
                        noButtonsVisible = false;
                        break;
                    }
                }
            }
        }

        public View getPanel() {
            return panel;
        }

        boolean hasNoVisibleButtons() {
            return noButtonsVisible;
        }

        void arrangeButtons() {
            panel.removeAllViews();
            // The chart button always comes first and the notice last; the preference decides
            // whether sell or buy comes first.
            boolean sellFirst = AppPreferences.INSTANCE.isTradeButtonSellBuy();
            panel.addView(chartButton);

            if (sellFirst) {
                panel.addView(sellButton);
                panel.addView(buyButton);
            } else {
                panel.addView(buyButton);
                panel.addView(sellButton);
            }

            panel.addView(notAvailableText);
        }

        void update() {
            // With order entry on, buy and sell show and the notice hides. The chart button is
            // hidden when the inline chart shows or the type has no chart.
            if (isOrderEntryEnabled()) {
                buyButton.setVisibility(View.VISIBLE);
                sellButton.setVisibility(View.VISIBLE);
                buyButton.setOnClickListener(clickListener);
                sellButton.setOnClickListener(clickListener);

                // Otherwise the chart button gets the click listener and keeps its current
                // visibility.
                if (canShowChart() || isDisabledType() || m_secType.equals(SecType.FUND)) {
                    chartButton.setVisibility(View.GONE);
                } else {
                    chartButton.setOnClickListener(clickListener);
                }
                notAvailableText.setVisibility(View.GONE);

            } else {
                buyButton.setVisibility(View.GONE);
                sellButton.setVisibility(View.GONE);

                // Without order entry, the notice takes the error row height with 3 lines when
                // there is no chart button, and the button row height with 2 lines when there is
                // one.
                if (canShowChart() || isDisabledType() || m_secType.equals(SecType.FUND)) {
                    chartButton.setVisibility(View.GONE);
                    notAvailableText.getLayoutParams().height = ResourceLookup.getDimensionPixels(R.dimen.cd_error_height);
                    notAvailableText.setMaxLines(3);
                } else {
                    chartButton.setOnClickListener(clickListener);
                    notAvailableText.getLayoutParams().height = ResourceLookup.getDimensionPixels(R.dimen.ct_new_button_height);
                    notAvailableText.setMaxLines(2);
                }

                // The notice appears only with a trading restriction: its reasons, or a generic
                // message when there are none.
                if (m_contract.tradingRestriction() != null) {
                    String[] array = m_contract.tradingRestrictionReasons();
                    if (array != null) {
                        StringBuilder sb = new StringBuilder();
                        // Reasons are joined with "; " and nothing after the last one: ["A", "B"]
                        // gives "A; B".
                        for (int i = 0; i < array.length; i++) {
                            sb.append(array[i]);
                            if (i < array.length - 1) {
                                sb.append("; ");
                            }
                        }

                        notAvailableText.setText(sb.toString());
                    } else {
                        notAvailableText.setText(ResourceLookup.getString(R.string.NOT_AVAILABLE_FOR_TRADING));
                    }
                    notAvailableText.setVisibility(View.VISIBLE);
                } else {
                    notAvailableText.setVisibility(View.GONE);
                }
            }

            // Any visible button clears noButtonsVisible; this loop never sets it back to true.
            for (View button : new View[] { chartButton, buyButton, sellButton }) {
                if (button.getVisibility() == View.VISIBLE) {
                    noButtonsVisible = false;
                    break;
                }
            }

            // Relayout applies the visibility and height changes.
            panel.requestLayout();
        }

        /**
         * Field initializers run before the constructor body, so this listener already exists when
         * the constructor calls update.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatches by view id, so one listener serves buy, sell and the full chart
                // button.
                int id = v.getId();
                if (id == R.id.btn_buy) {
                    addOrderRow('B', false, null);
                } else if (id == R.id.btn_sell) {
                    addOrderRow('S', false, null);
                } else if (id == R.id.full_chart) {
                    openFullScreenChart();
                }
                panel.requestLayout();
            }
        };
    }
}
