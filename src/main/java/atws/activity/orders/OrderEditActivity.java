/*
 * Drives the screen for entering a new order, or for modifying or cancelling an existing one, on a
 * single contract. initFragment reads the contract selection, side, size, order id and related
 * extras from the launching intent, lets saved instance state override some of them, and builds an
 * OrderEntryDataHolder panel. It then gets an OrderSubscription, either the one kept for this
 * screen or a new one, which feeds quotes, order rules and order status back through
 * onStateChanged, onOrderRules, onOrderPlaced and postRefresh. Slider and button presses pass
 * through sliderListener and buttonListener to submitAction, transmitOrder or cancelOrder, guarded
 * by transmitSliderLock, and updateButtons recomputes which controls show after each change.
 * resumeDelegate restores saved panel state and attaches the quote StateHolders, and dialogs are
 * built by numeric id in onCreateDialog and adjusted in onPrepareDialog.
 */
package atws.activity.orders;

import app.order.ContractDetails;
import app.order.MuniComplianceResponse;
import app.order.OrderChangeType;
import app.order.OrderDisplay;
import app.order.OrderReport;
import app.order.OrderRequest;
import app.order.OrderRules;
import app.order.OrderRulesResponse;
import app.order.OrderStatusUtils;
import app.order.callback.OrderPreviewMessage;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout.PanelSlideListener;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.connection.util.BaseUtils;
import app.LegsFormatter;
import app.TimerThread;
import app.allocation.Account;

import alerts.AlertActivate;
import alerts.AlertCallback;
import alerts.AlertInfo;
import alerts.SendAlertRequest;

import atws.activity.contractdetails.ContractOrdersFragment;
import atws.activity.contractdetails.PricePanelView;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails2.LegsSection;
import atws.activity.menu.PendingActionHost;
import atws.activity.performance.PerformanceDetailsSubscription;
import atws.activity.performance.PerformanceDetailsWebWrapper;
import atws.activity.performance.PerformanceWebLayout;
import atws.activity.trades.TradingSettingsActivity;
import atws.activity.webdrv.binding.SectionFactory;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.shared.activity.alerts.Dialogs;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ReceiverProvider;
import atws.shared.activity.base.Marker;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.activity.options.ContractSelection;
import atws.shared.activity.orderentry.BaseOrderRow;
import atws.shared.activity.orderentry.DialogMarker;
import atws.shared.activity.orderentry.InvalidPresetsDialog;
import atws.shared.activity.orderentry.OrderEntryDataHolder;
import atws.shared.activity.orderentry.OrderEntryState;
import atws.shared.activity.orderentry.OrderSubmitCallback;
import atws.shared.activity.snapshot.SnapshotDialog;
import atws.shared.app2.ComponentLocator;
import atws.shared.chart.ChartModel;
import atws.shared.chart.ChartPriceType;
import atws.shared.chart.ChartSettingsDialog;
import atws.shared.chart.ChartTraderModel;
import atws.shared.dialog.BackgroundActivityDialog;
import atws.shared.dialog.ActionDialog;
import atws.shared.dialog.MessageDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.state.StateHolder;
import atws.shared.state.StateListener;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.recent.visited.RecentVisitedCache;
import atws.shared.recent.visited.RecentVisitedItem;
import atws.shared.ui.OrderEntryHeader;
import atws.shared.ui.component.TwsSlider;
import atws.shared.util.ViewUtils;
import atws.ui.tooltip.TooltipManager;
import atws.ui.tooltip.TooltipType;

import contract.ContractDescription2;
import contract.ContractInfo;
import contract.SecType;

import app.quote.QuotePersistentItem;

import java.util.ArrayList;
import java.util.List;

import marketdata.ColumnIds;
import marketdata.Flags;

import messages.InvalidDataException;

import org.json.JSONObject;

import pricing.MarketDataAvailability;
import pricing.MarketRecord;
import pricing.PresetFields;
import pricing.TradingControl;

import webapp.WebAppScreen;
import app.net2.ClientRequest;

public class OrderEditActivity extends BaseOrderTableFragment<OrderSubscription> implements PendingActionHost, SectionFactory, Marker, MenuItemsProvider, DialogMarker, ChartModel, StateListener {

    /**
     * Base market data fields for the StateHolder that resumeDelegate creates with this screen as
     * listener; there a new Flags is built from this set and extended with the preset field and
     * the bond fields when those apply.
     */
    private static final Flags defaultFieldSet = new Flags(ColumnIds.LAST, ColumnIds.COLOR, ColumnIds.BID, ColumnIds.ASK, ColumnIds.DATA_TIME, ColumnIds.CHANGE_COLOR, ColumnIds.PRICE,
            ColumnIds.CHANGE, ColumnIds.BID_SIZE, ColumnIds.ASK_SIZE, ColumnIds.VOLUME, ColumnIds.HIGH, ColumnIds.OPEN, ColumnIds.ORDER_SIZE,
            ColumnIds.SIZE, ColumnIds.FILL_SIZE, ColumnIds.EXTRA_FIELD, ColumnIds.BID_TICK, ColumnIds.LAST_FILL_PRC, ColumnIds.LAST_FILL_SIZE);

    /**
     * Only the last price, requested by the second StateHolder bound in resumeDelegate, whose
     * listener pushes each record into the order panel values.
     */
    private static final Flags minimalFieldSet = new Flags(ColumnIds.LAST);

    /**
     * Credit and debit labels of the preview section; updateCreditDebitPreview shows at most one
     * of them.
     */
    private View previewDebitLabel;
    private View previewCreditLabel;
    /**
     * Holder of the limit price editor, shown by updateCreditDebitLabels when the panel is not
     * editable or has a group order.
     */
    private View limitPriceHolder;
    /**
     * Last formatted legs text; refreshUi compares against it and rebuilds the legs rows only when
     * the text changes.
     */
    private String legsText;
    /**
     * Set while a transmit is in flight or a confirmation is showing. While it is set, the
     * transmit and modify sliders are ignored and the sliders are hidden. Cancelling the
     * confirmation or closing any other dialog clears it, and it is saved across recreation.
     */
    private boolean transmitSliderLock;
    /**
     * Market record created from the contract selection in initFragment; getContract returns it,
     * and the panels, legs and title are refreshed from it on each quote update.
     */
    private MarketRecord order;
    private QuotePersistentItem contractData;

    private PricePanelView pricePanel;
    private OrderEntryHeader legsPanel;
    private PerformanceWebLayout performanceDetails;
    private OrderValuePanel bondDetails;
    private ComparableBondsPanel comparableBonds;

    /**
     * Expansion flags of the optional sections, read from saved state in initFragment and passed
     * to each section's constructor; the legs section starts expanded when nothing was saved.
     */
    private boolean legsExpanded = true;
    private boolean performanceExpanded;
    private boolean bondDetailsExpanded;
    private boolean comparableBondsExpanded;

    /**
     * Spacer below the form, sized by the buttons layout listener to the area the sliders take,
     * and shown while any slider is not gone.
     */
    private View placeholderView;

    private AppBarLayout appBarLayout;
    private ContractSelection contractDetailsData;

    /**
     * Set once the app bar has been collapsed for the current keyboard appearance, so it is
     * collapsed only once until the buttons show again.
     */
    private boolean buttonsHidden = false;
    /**
     * Tallest root layout height seen so far; the keyboard check compares the current height with
     * it.
     */
    private Integer initialHeight = null;

    private int buyStatusBarColor;
    private int sellStatusBarColor;
    private int buyColor100;
    private int sellColor100;
    private int buyBackgroundColor;
    private int sellBackgroundColor;

    /**
     * Combo contract id from the intent, passed to a newly built OrderSubscription.
     */
    private String comboConid;
    /**
     * Set once the record has a security type, so the recent-visited entry in refreshUi is written
     * at most once per screen instance.
     */
    private boolean contractDataDone = false;

    /**
     * Set in onAttachFragment when the chart price fragment attaches; it stays null when the chart
     * trader pane is absent, and every use checks it.
     */
    private ChartPriceSelectFragment chartPriceFragment;
    /**
     * Leave confirmation, dialog id 20; setLeaveAction installs the action that its YES button and
     * confirm run.
     */
    private BackgroundActivityDialog leaveDialog;
    private TransparentSlidingPaneLayout slidingPanel;
    private FrameLayout slidingRightPanel;
    private View chartTraderIndicator;
    private View chartPriceSelectView;
    private View chartTraderButton;

    /**
     * Filled lazily by getOrderController; most members read this field directly, so they depend
     * on initFragment having called getOrderController first.
     */
    private OrderSubscription orderController;
    private OrderEntryDataHolder orderPanel;
    private TitleHeader titleHeader;
    /**
     * Client-side order id passed to buildOrder; it is saved under LOCAL_ORDER_ID so a recreated
     * screen reuses the same value.
     */
    private String localOrderId;
    /**
     * 'B' or 'S' switches on the side-specific toolbar, spinner and panel setup; any other value
     * keeps the original title layout and leaves the spinner selection as the adapter set it.
     */
    private char orderSide;
    private double orderSize;
    private Boolean orderClose;
    /**
     * Each panel row's active flag as saved by onSaveState, merged back into the rows once in
     * resumeDelegate and then set to null.
     */
    private boolean[] changedByUser;
    /**
     * Panel state from saved instance state, restored once in resumeDelegate and then set to null
     * so later resumes do not restore it again.
     */
    private OrderEntryState savedOrderData;
    /**
     * Null for a new order; initFragment turns an id of 0 into null, and setOrderId fills it when
     * the first placement reports an id.
     */
    private Long orderId;
    private String partitionId;
    /**
     * Preview expansion from saved state, applied at the end of resumeDelegate and then set to
     * null.
     */
    private Boolean previewExpanded;
    /**
     * Copy of the launching extras built in initFragment, used to restart this screen when trading
     * settings return with request code 14.
     */
    private Intent reopenIntent;
    /**
     * Extra value of the last OK result, applied to the panel together with pendingResultCode in
     * resumeDelegate.
     */
    @Deprecated
    private Object wheelResult;
    private TwsSlider transmitSlider;
    private TwsSlider modifySlider;
    private FloatingActionButton cancelButton;
    private TwsSlider cancelSlider;
    private FloatingActionButton previewButton;
    private TwsSlider muniPreviewSlider;
    private ViewGroup legsHolder;
    private View entryDebitLabel;
    private View entryCreditLabel;
    /**
     * Request code of an OK result waiting to be applied; 0 means nothing is pending.
     */
    @Deprecated
    private int pendingResultCode = 0;
    /**
     * Current chart trader setting; setChartTraderSupported changes it, and the slide and layout
     * handlers skip the chart overlay while it is false.
     */
    private boolean chartTraderEnabled = false;

    /**
     * Positive action of the order cancel question, dialog 12.
     */
    private final Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            cancelOrder();
        }
    };

    /**
     * Confirm action of the transmit confirmation, dialog 11, created with unlockRunnable as its
     * second action.
     */
    private final Runnable okRunnable = new Runnable() {
        @Override
        public void run() {
            transmitOrder();
        }
    };

    /**
     * Second action of dialog 11; releasing the lock lets the sliders show again on the next
     * updateButtons.
     */
    private final Runnable unlockRunnable = new Runnable() {
        @Override
        public void run() {
            transmitSliderLock = false;
        }
    };

    /**
     * Listener of the StateHolder bound in resumeDelegate; it posts to the UI thread and checks
     * for a null panel before handing the record to the order panel.
     */
    private final StateListener stateListener = new StateListener() {
        @Override
        public void onStateChanged(final MarketRecord record) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (orderPanel != null) {
                        orderPanel.setValueData(record);
                    }
                }
            });
        }
    };

    /**
     * Run on the UI thread by postRefresh to copy the current order display into the panel.
     * Nothing happens unless the display is valid and an OrderDisplayWrapper.
     */
    private final Runnable syncOrderRunnable = new Runnable() {
        @Override
        public void run() {
            if (orderController.getOrderDisplay().isValid() && orderController.getOrderDisplay() instanceof OrderDisplay.OrderDisplayWrapper) {
                orderPanel.setOrderData(orderController.getOrderDisplay());
                // A done status finishes the panel and hides the submit controls before the
                // refresh, and a cancelled status schedules the screen to close.
                checkOrderDone((String) orderController.getOrderDisplay().getLabel());
                orderPanel.loadValue(orderController.getOrderDisplay().getDescription(), true);
                updateButtons();
                orderPanel.refreshAll();
                orderPanel.setPreviewVisible(true);
                orderPanel.refreshRows();
            }
        }
    };

    /**
     * Checks isFinishing because the back key, the leave dialog and the cancelled-status timer can
     * each reach this runnable.
     */
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                finish();
            }
        }
    };

    /**
     * Shared by the transmit, modify, cancel and muni preview sliders; onSubmit passes confirmed
     * as false and onCancel passes true.
     */
    private final TwsSlider.OnSubmitListener sliderListener = new TwsSlider.OnSubmitListener() {
        @Override
        public void onSubmit(View view) {
            handle(view, false);
        }

        @Override
        public void onCancel(View view) {
            handle(view, true);
        }

        private void handle(View view, boolean confirmed) {
            // Every slider is ignored while not logged in.
            if (TradingControl.getInstance().isLoggedIn()) {
                // While the lock is set, or for any slider other than transmit and modify, only
                // the cancel and muni preview sliders act; transmit and modify presses are
                // dropped. The cancel slider asks first through dialog 12 when confirmed is true,
                // otherwise it cancels at once.
                if (transmitSliderLock || (view != transmitSlider && view != modifySlider)) {
                    if (view == cancelSlider) {
                        if (confirmed) {
                            showDialog(12);
                        } else {
                            cancelOrder();
                        }
                    } else if (view == muniPreviewSlider) {
                        toggleOrderMode();
                    }
                } else {
                    // A pending account shows dialog 91 and sends nothing. On a live account, a
                    // municipal contract whose price cap reports an error shows the yes/no dialog
                    // 138, whose YES runs submitAction. A paper account shows dialog 94, which is
                    // created with submitAction as its action.
                    Account account = orderPanel.getAccount();
                    if (account != null && account.isPending()) {
                        showDialog(91);
                    } else if (!ComponentLocator.getAppHost().isPaperAccount()) {
                        MuniComplianceResponse priceCap = orderController.getOrderRulesResponse() != null ? orderController.getOrderRulesResponse().getPriceCap() : null;
                        if (SecType.isMunicipal(getContract()) && priceCap != null && BaseUtils.isNotEmptyText(priceCap.getError())) {
                            showDialog(138);
                        } else {
                            submitAction.run();
                        }
                    } else {
                        showDialog(94);
                    }
                }
            }
        }
    };

    /**
     * Handles the two floating buttons; presses are ignored while not logged in.
     */
    private final OnClickListener buttonListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (TradingControl.getInstance().isLoggedIn()) {
                // For a live order, the cancel button reloads the panel from the current order
                // display and collapses the preview, undoing the user's edits; the quantity update
                // from the limit price runs in every case.
                if (view == cancelButton) {
                    orderPanel.clearWarnings();
                    if (isOrderLive()) {
                        orderPanel.reapplyData(orderController.getOrderDisplay());
                        resetAfterPreview();
                    }
                    setLimitPrice(orderPanel.getLimitPriceValue());
                } else if (view == previewButton) {
                    toggleOrderMode();
                }
            }
        }
    };

    /**
     * Sends the order once all pre-checks in sliderListener have passed; dialogs 94 and 138 also
     * run it.
     */
    private final Runnable submitAction = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the screen is finishing.
            if (!isFinishing()) {
                String orderNote = getOrderPanel().getOrderNote();
                if (BaseUtils.isNotEmptyText(orderNote)) {
                    orderController.setAccount(orderNote);
                } else {
                    // The lock is set before the confirm dialog so a second swipe cannot send
                    // twice. The dialog's cancel listener or unlockRunnable releases it.
                    transmitSliderLock = true;
                    // In basic display mode the send waits for the confirmation in dialog 11,
                    // whose OK runs okRunnable and so transmitOrder.
                    if (AppPreferences.INSTANCE.isBasicDisplayMode()) {
                        showDialog(11);
                    } else {
                        transmitOrder();
                    }
                }
            }
        }
    };

    private final Runnable refreshUiRunnable = new Runnable() {
        @Override
        public void run() {
            refreshUi();
        }
    };

    /**
     * The base class's default state is the order subscription, created here if this is the first
     * request.
     */
    @Override
    protected BaseSubscription getDefaultState() {
        return getOrderController();
    }

    /**
     * Syncs the fields first, so the preview is computed from the values just typed.
     */
    private void toggleOrderMode() {
        orderPanel.syncFields();
        boolean previewExpanded = !orderPanel.isPreviewExpanded();
        orderPanel.setPreviewExpanded(previewExpanded);
        orderPanel.attachButton(previewButton);
        // Opening the preview hides its credit and debit labels; applyPreview shows the right one
        // once preview data arrives.
        if (previewExpanded) {
            updateCreditDebitPreview(true);
        }
        updateButtons();
    }

    /**
     * Sends the panel's order through TradingControl; success or failure is reported to the
     * subscription's price editor callback.
     */
    private void transmitOrder() {
        if (TradingControl.getInstance().isLoggedIn()) {
            // The subscription is prepared before the order is built, so the callback sees the new
            // send.
            orderController.prepareOrder();
            final OrderSubmitCallback callback = orderController.getPriceEditor();
            try {
                TradingControl.getInstance().placeOrder(buildOrder(true), callback);
            } catch (InvalidDataException e) {
                callback.onError(e.getMessage());
            }
        } else {
            transmitSliderLock = false;
        }
    }

    /**
     * Builds the order details without sending them. The order origin extra and the muni
     * compliance string, when present, are copied onto the result. Throws InvalidDataException when the
     * panel data cannot form an order.
     */
    public ContractDetails buildOrder(boolean launchAllocation) throws InvalidDataException {
        // Reads the current panel values; the preset partition id and client order id go with
        // every build.
        ContractDetails ordersDetails = getOrderPanel().buildOrder(getContract().getConidEx(), orderId, localOrderId, orderClose, launchAllocation, partitionId);
        Intent intent = getIntent();
        // Without a launching intent the exchange name is set to null.
        ordersDetails.setExchangeName(intent != null ? intent.getStringExtra("atws.act.contractdetails.orderOrigin") : null);
        OrderRulesResponse orderRulesResponse = getOrderController().getOrderRulesResponse();
        MuniComplianceResponse priceCap = null;
        if (orderRulesResponse != null) {
            priceCap = orderRulesResponse.getPriceCap();
        }
        if (priceCap != null) {
            ordersDetails.setExchangeCode(priceCap.getCompliance());
        }

        return ordersDetails;
    }

    /**
     * Sends a cancel request that carries only the order id; nothing is sent unless logged in, the
     * order display is valid and its status is active.
     */
    private void cancelOrder() {
        if (TradingControl.getInstance().isLoggedIn()) {
            if (orderController.getOrderDisplay().isValid() &&
                    OrderStatusUtils.isActiveStatus((String) orderController.getOrderDisplay().getLabel())) {
                orderController.prepareCancel();
                TradingControl.getInstance().placeOrder(OrderRequest.create(null, orderId, null), orderController.getOrderCallback());
            }
        }
    }

    /**
     * Called by the StateHolder created with this screen as listener; the refresh is posted to the
     * UI thread.
     */
    @Override
    public void onStateChanged(MarketRecord record) {
        runOnUiThread(refreshUiRunnable);
    }

    protected char getOrderSide() {
        return orderSide;
    }

    public MarketRecord getContract() {
        return order;
    }

    public QuotePersistentItem getContractData() {
        return contractData;
    }

    public OrderEntryDataHolder getOrderPanel() {
        return orderPanel;
    }

    /**
     * While an editor of one of this contract's orders is open on top, this order's subscription
     * keeps running.
     */
    @Override
    protected void updateInstanceCount(boolean isNewEditor) {
        getOrderController().setKeepRunning(isNewEditor);
    }

    OrderEntryDataHolder getOrderPanelOrNull() {
        return orderPanel;
    }

    /**
     * The key of this screen, under which its order subscription is kept.
     */
    BaseSubscription.SubscriptionKey getContainer() {
        return getActivityState();
    }

    /**
     * The order subscription kept for this screen, if it survived a recreation.
     */
    OrderSubscription getOrderSubscription() {
        return getWindowComponent();
    }

    OrderSubscription getOrderControllerOrNull() {
        return orderController;
    }

    void showPanel() {
        openSlidingPane();
    }

    void hidePanel() {
        if (slidingPanel != null) {
            slidingPanel.closePane();
        }
    }

    private void setStatusBarColor(int color) {
        setStatusBarColorCompat(color);
    }

    /**
     * Back is handled by this screen when neither the saved state nor the navigation menu takes
     * it and the screen has its order subscription.
     */
    private boolean shouldHandleBack(int keyCode, ReceiverProvider provider, Activity activity, OrderSubscription subscription) {
        return subscription != null && handleBackKey(keyCode, provider, activity, getNavMenuState());
    }

    public StateListener getOrderListener() {
        return stateListener;
    }

    @Override
    protected int getTitleLayoutId() {
        // Buy and sell sides get the spinner title layout; any other side gets the original one.
        return orderSide == 'B' || orderSide == 'S' ? R.layout.window_title_spinner_back : R.layout.window_title_spinner_back_original;
    }

    @Override
    protected boolean allowsRotation() {
        return true;
    }

    @Override
    protected int getTableViewId() {
        return R.id.live_orders_list;
    }

    private DrawerLayout getDrawerLayout() {
        return getNavMenuState().getDrawerLayout();
    }

    /**
     * Runs the screen setup in a fixed order: intent extras, then saved state overrides, then the
     * panel and controls, then the optional sections, the title spinner, the layout listeners and
     * the order list.
     */
    @Override
    protected void initFragment(Bundle savedInstanceState) {
        OrderEditProvider provider = new OrderEditProvider(this);
        // The keyboard starts hidden, and resize mode makes the root layout shrink when it opens,
        // which the global layout listener below uses to detect the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Intent intent = getIntent();
        // Built from the launching extras before any of them are read or removed.
        reopenIntent = buildReopenIntent();
        contractDetailsData = (ContractSelection) intent.getExtras().getParcelable("atws.contractdetails.data");
        // The side defaults to 'B' when the intent has no side extra.
        orderSide = intent.getCharExtra("atws.act.contractdetails.orderSide", 'B');
        comboConid = intent.getStringExtra("atws.activity.order.open.combo.conid");

        setContentView(R.layout.order_entry);

        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        // remove the elevation shadow on pre-nougat devices
        if (isPreNougat()) {
            appBarLayout.setStateListAnimator(null);
        }

        // theme colors
        buyStatusBarColor = ViewUtils.getThemeColor(this, R.attr.buy_blue_statusbar);
        sellStatusBarColor = ViewUtils.getThemeColor(this, R.attr.negative_red_statusbar);
        buyColor100 = ViewUtils.getThemeColor(this, R.attr.buy_blue_100);
        sellColor100 = ViewUtils.getThemeColor(this, R.attr.negative_red_100);
        buyBackgroundColor = ViewUtils.getThemeColor(this, R.attr.buy_blue_background);
        sellBackgroundColor = ViewUtils.getThemeColor(this, R.attr.negative_red_background);

        // The market record is created from the selection before the price panel, so the panel's
        // click handlers can read its id, label and last trade date.
        order = TradingControl.getInstance().createRecord(contractDetailsData);
        contractData = contractDetailsData.getQuoteItem();

        View pricePanelView = findViewById(R.id.pricePanel);
        final ContractDescription2 contract = contractDetailsData.getDetails();

        pricePanel = new PricePanelView(OrderEditActivity.this, pricePanelView, contract);
        pricePanel.setSnapshotClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SnapshotDialog.show(OrderEditActivity.this, order.getConidEx(), order.getLabel());
            }
        });
        pricePanel.setBondReportClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.openUrl(OrderEditActivity.this, order.getLastTradeDate());
            }
        });
        pricePanel.setSearchClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showDefaultPrompt();
            }
        });

        // monitor scroll events flags for the corresponding views
        ViewGroup container = (ViewGroup) findViewById(R.id.oe_scroll);
        final ScrollFlagsLayoutListener listener = new ScrollFlagsLayoutListener(pricePanelView, container);
        container.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        // The size is stored as an absolute value, so an extra of -100 becomes 100.
        orderSize = Math.abs(intent.getDoubleExtra("atws.act.contractdetails.orderSize", 0.0));
        orderClose = intent.getBooleanExtra("atws.act.contractdetails.orderClose", false);
        // 0 stands for "no order id" here and in saved state; it becomes null further down.
        orderId = intent.getLongExtra("atws.act.order.orderId", 0L);
        partitionId = intent.getStringExtra("atws.pportfolio.partition.id");

        // Saved state restores the client order id, panel data and row flags. The saved order id
        // is used only when the intent had none, so an order placed before recreation is still
        // edited afterwards.
        if (savedInstanceState != null) {
            localOrderId = savedInstanceState.getString("LOCAL_ORDER_ID");
            savedOrderData = (OrderEntryState) savedInstanceState.getParcelable("ORDER_DATA");
            changedByUser = savedInstanceState.getBooleanArray("CHANGED_BY_USER");
            if (orderId == 0) {
                orderId = savedInstanceState.getLong("ORDER_ID");
            }
            partitionId = savedInstanceState.getString("PARTITION_ID");
        }

        // Generated from elapsedRealtime only when neither saved state nor an earlier step
        // provided one.
        if (localOrderId == null) {
            localOrderId = Long.toString(SystemClock.elapsedRealtime());
        }

        // The preview stays hidden until resumeDelegate or onOrderRules knows whether rules exist.
        orderPanel = new OrderEntryDataHolder(provider);
        orderPanel.setPreviewVisible(false);
        entryCreditLabel = findViewById(R.id.order_entry_credit_label);
        entryDebitLabel = findViewById(R.id.order_entry_debit_label);
        previewCreditLabel = findViewById(R.id.order_preview_credit_label);
        previewDebitLabel = findViewById(R.id.order_preview_debit_label);
        limitPriceHolder = findViewById(R.id.LmtPriceEditorHolder);
        transmitSlider = (TwsSlider) findViewById(R.id.SliderTransmit);
        modifySlider = (TwsSlider) findViewById(R.id.SliderTransmitModify);
        cancelButton = (FloatingActionButton) findViewById(R.id.ButtonTransmitCancel);
        ViewUtils.setViewTag(cancelButton, null, "TRANSMIT_CANCEL_BTN");
        cancelSlider = (TwsSlider) findViewById(R.id.SliderCancel);
        previewButton = (FloatingActionButton) findViewById(R.id.ButtonPreview);
        ViewUtils.setViewTag(previewButton, null, "PREVIEW_BTN");
        muniPreviewSlider = (TwsSlider) findViewById(R.id.MuniPreviewButton);

        transmitSlider.setOnSubmitListener(sliderListener);
        modifySlider.setOnSubmitListener(sliderListener);
        cancelButton.setOnClickListener(buttonListener);
        cancelSlider.setOnSubmitListener(sliderListener);
        previewButton.setOnClickListener(buttonListener);
        muniPreviewSlider.setOnSubmitListener(sliderListener);
        // One preference drives all three sliders; the simplified layout menu item in getItems
        // flips it and reapplies it to them.
        boolean basicMode = AppPreferences.INSTANCE.isBasicDisplayMode();
        transmitSlider.setSliderEnabled(basicMode);
        modifySlider.setSliderEnabled(basicMode);
        cancelSlider.setSliderEnabled(basicMode);

        // A new order gets the transmit slider and preview button; an existing order gets a reset
        // panel and the modify slider.
        if (orderId == 0) {
            orderId = null;
            orderPanel.attachSlider(transmitSlider);
            orderPanel.attachButton(previewButton);
            updateButtons();
        } else {
            orderPanel.reset();
            orderPanel.attachModifySlider(modifySlider);
        }

        // Flags saved by onSaveState are restored only for the keys present, so older saves keep
        // the defaults set above.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ATTACHED_ORDER_EXPANDED")) {
                orderPanel.setAttachedExpanded(savedInstanceState.getBoolean("ATTACHED_ORDER_EXPANDED"));
            }
            if (savedInstanceState.containsKey("IBOT_EXPANDED")) {
                orderPanel.setIbotExpanded(savedInstanceState.getBoolean("IBOT_EXPANDED"));
            }
            if (savedInstanceState.containsKey("PREVIEW_ORDER_EXPANDED")) {
                previewExpanded = savedInstanceState.getBoolean("PREVIEW_ORDER_EXPANDED");
            }
            if (savedInstanceState.containsKey("LEGS_EXPANDED")) {
                legsExpanded = savedInstanceState.getBoolean("LEGS_EXPANDED");
            }
            if (savedInstanceState.containsKey("ORDER_SIDE")) {
                orderSide = savedInstanceState.getChar("ORDER_SIDE");
            }
            transmitSliderLock = savedInstanceState.getBoolean("TRANSMIT_SLIDER_LOCK");
        }

        BaseUtils.logValue("Order edit (for " + contract.toString() + "). Side: " + orderSide, true);

        // Toolbar colour, status bar colour and panel side are set only for 'B' or 'S'.
        if (orderSide == 'B' || orderSide == 'S') {
            getToolbar().setBackgroundColor('B' == orderSide ? buyBackgroundColor : sellBackgroundColor);
            setStatusBarColor('B' == orderSide ? buyStatusBarColor : sellStatusBarColor);
            orderPanel.setSide(orderSide);
            orderPanel.attachSlider(transmitSlider);
            orderPanel.attachButton(previewButton);
        }

        // The legs section exists only for combos; a null stub means it was already inflated, and
        // legsPanel and legsHolder then stay null.
        if (contractDetailsData.getDetails().isCombo()) {
            ViewStub legsHolder = (ViewStub) findViewById(R.id.combo_legs_holder);
            if (legsHolder != null) {
                legsHolder.setLayoutResource(R.layout.order_entry_legs);
                View inflated = legsHolder.inflate();
                legsPanel = new OrderEntryHeader(inflated, R.id.legs_description, R.id.legs_description, ResourceLookup.getString(R.string.LEGS_HEADER), legsExpanded);
                this.legsHolder = (LinearLayout) findViewById(R.id.legs_description);
            }
        }

        // Performance and bond details start collapsed on a fresh start.
        performanceExpanded = savedInstanceState != null && savedInstanceState.getBoolean("PERFORMANCE_DETAILS_EXPANDED");
        initPerformanceDetails();

        bondDetailsExpanded = savedInstanceState != null && savedInstanceState.getBoolean("BOND_DETAILS_EXPANDED");
        initBondDetails();

        // Comparable bonds start expanded on a fresh start and follow the saved flag after
        // recreation.
        comparableBondsExpanded = savedInstanceState == null || savedInstanceState != null && savedInstanceState.getBoolean("COMPARABLE_BONDS_EXPANDED");
        initComparableBonds();

        FrameLayout titleView = (FrameLayout) getToolbar().getTitleView();

        // The spinner is the first child of the toolbar title view, with two entries in the order
        // buy, sell.
        final Spinner spinner = (Spinner) titleView.getChildAt(0);
        final String buy = ResourceLookup.getString(R.string.BUY_ORDER) + " ";
        final String sell = ResourceLookup.getString(R.string.SELL_ORDER) + " ";
        final String[] values = new String[]{buy, sell};
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.order_header_text, values);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        if (orderSide == 'B') {
            spinner.setSelection(adapter.getPosition(buy));
        } else if (orderSide == 'S') {
            spinner.setSelection(adapter.getPosition(sell));
        }

        // Any position other than the buy entry counts as sell. The first selection callback
        // reports the side already set, so the inequality check makes it a no-op, and a side
        // outside 'B' and 'S' never switches.
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                int newOrderSide;
                if (pos == adapter.getPosition(buy)) {
                    newOrderSide = 'B';
                } else {
                    newOrderSide = 'S';
                }

                // On a real switch the preview collapses, the panel and subscription get the new
                // side, the controls are reattached, and the title, quantity and credit/debit
                // labels are redone before new rules are requested.
                if (newOrderSide != orderSide && (orderSide == 'B' || orderSide == 'S')) {
                    BaseUtils.logValue("Order edit (for " + contract.toString() + "). Side changed. New side: " + (char) newOrderSide + ". Old side: " + orderSide, true);
                    orderSide = (char) newOrderSide;
                    getToolbar().setBackgroundColor('B' == orderSide ? buyBackgroundColor : sellBackgroundColor);
                    setStatusBarColor('B' == orderSide ? buyStatusBarColor : sellStatusBarColor);
                    orderPanel.setPreviewExpanded(false);
                    orderPanel.setSide(orderSide);
                    orderController.setSide(orderSide);
                    orderPanel.attachSlider(transmitSlider);
                    orderPanel.attachButton(previewButton);
                    titleHeader.setDescription(titleHeader.getDescription(), orderSide);
                    setLimitPrice(orderPanel.getLimitPriceValue());
                    updateCreditDebitLabels();
                    // Requests the side's rules, as described at handleSideChange.
                    handleSideChange();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Created after the spinner listener is installed but before any user selection can reach
        // it, since the listener uses titleHeader.
        titleHeader = new TitleHeader(titleView, appBarLayout, getToolbar().getSearchView());
        titleHeader.setTitle(ResourceLookup.getString(R.string.ORDER_STATUS));
        titleHeader.setDescription(contractDetailsData.getDetails().getLabel(), orderSide);
        OrderSubscription controller = getOrderController();
        // The sameRecord extra is passed to the subscription, defaulting to false.
        controller.setSameRecord(intent.getBooleanExtra("atws.activity.orders.sameRecord", false));

        leaveDialog = new BackgroundActivityDialog(this, 20);
        leaveDialog.setMessage(R.string.ARE_YOU_SURE_YOU_WANT_TO_LEAVE);
        // With null the leave action defaults to finishRunnable.
        setLeaveAction((Runnable) null);
        placeholderView = findViewById(R.id.placeholder);
        final View buttonsView = findViewById(R.id.order_edit_buttons);
        // Keeps the placeholder as tall as the buttons view minus the transmit slider's top
        // offset; a 300 px tall view whose slider starts at 60 px gives 240 px. The height is set
        // and a layout requested only when it changes, so the listener does not trigger itself in
        // a loop.
        buttonsView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int hi = bottom - top - transmitSlider.getTop();
                if (placeholderView.getLayoutParams().height != hi) {
                    placeholderView.getLayoutParams().height = hi;
                    placeholderView.requestLayout();
                }
            }
        });

        final ViewGroup rootLayout = (ViewGroup) findViewById(R.id.root_layout);

        ViewTreeObserver vto = rootLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // initialHeight only grows, so it keeps the largest root height seen, which is
                // taken as the height without keyboard.
                if (initialHeight == null || initialHeight < rootLayout.getHeight()) {
                    initialHeight = rootLayout.getHeight();
                    BaseUtils.logValue("initialHeight=" + initialHeight, true);
                }
                final int rootLayoutHeight = rootLayout.getHeight();
                // the keyboard is considered hidden while the layout keeps at least 1/1.15 of its largest height
                final boolean showButtonsPanel = initialHeight <= rootLayoutHeight * 1.15;
                if (BaseUtils.isRecording()) {
                    BaseUtils.logValue("initialHeight=" + initialHeight + "; rootLayoutHeight=" + rootLayoutHeight + " -> showButtonsPanel=" + showButtonsPanel, true);
                }
                // With a largest height of 2000 px, a current height of 1800 gives 2070, which is
                // not below 2000, so the buttons show; a height of 1200 gives 1380 and hides them.
                // The show is posted, while the hide happens at once.
                if (showButtonsPanel) {
                    if (chartTraderEnabled) {
                        refreshChartPanel();
                    }
                    buttonsView.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.setVisibleOrGone(buttonsView, showButtonsPanel);
                            if (chartTraderEnabled) {
                                ViewUtils.setVisibleOrGone(chartTraderButton, !showButtonsPanel);
                            }
                        }
                    });
                    buttonsHidden = false;
                } else {
                    // With the keyboard up, the chart trader button shows only when the focused
                    // view's tag matches the chart-trader-capable tag.
                    BaseUtils.logRecord("Keyboard up - don't show the submit slider");
                    ViewUtils.setVisibleOrGone(buttonsView, showButtonsPanel);
                    if (chartTraderEnabled) {
                        final boolean isChartTrader = !showButtonsPanel && getCurrentFocus() != null && ResourceLookup.getString(R.string.CHART_TRADER_CAPABLE_TAG).equals(getCurrentFocus().getTag());
                        ViewUtils.setVisibleOrGone(chartTraderButton, isChartTrader);
                    }
                    // The app bar collapses once per keyboard appearance, and only while some view
                    // has focus.
                    if (getCurrentFocus() != null && !buttonsHidden) {
                        appBarLayout.setExpanded(false);
                        buttonsHidden = true;
                    }
                    if (chartTraderEnabled) {
                        refreshChartPanel();
                    }
                }
            }
        });

        // Watermark of the upper-cased login name, hidden when the name is empty.
        String loginName = TradingControl.getInstance().getLoginName();
        TextView watermarkTv = (TextView) findViewById(R.id.watermark_text);
        if (BaseUtils.isNotEmptyText(loginName)) {
            watermarkTv.setText(loginName.toUpperCase());
        } else {
            watermarkTv.setVisibility(View.GONE);
        }

        initEmptyLabel();

        // The contract's order list is attached now only if the subscription already holds it;
        // onOrderPlaced attaches it later for new orders.
        ContractOrdersFragment contractOrders = controller.getContractOrders();
        if (contractOrders != null) {
            setupAdapter(contractOrders);
        }

        updateEmptyState();

        // The search icon on the price panel shows only in the compact layout.
        boolean compactLayout = TradingControl.getInstance().getReadOnlyState().isCompactLayout();
        pricePanel.setSearchIconVisibility(!compactLayout ? View.GONE : View.VISIBLE);
        if (titleHeader != null) {
            titleHeader.setCompact(compactLayout);
        }
        setChartTraderSupported(TradingControl.getInstance().getReadOnlyState().isSlidingPanelEnabled());

        // The chart trader pane opens only on a fresh start, not after recreation.
        if (slidingPanel != null && savedInstanceState == null) {
            openSlidingPane();
        }
    }

    /**
     * Keeps a reference to the chart price fragment and hands it the chart controller the
     * subscription kept, so chart state survives recreation.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ChartPriceSelectFragment) {
            chartPriceFragment = (ChartPriceSelectFragment) fragment;
            OrderSubscription orderSubscription = getOrderSubscription();
            if (orderSubscription != null) {
                OrderChartController panel = orderSubscription.getChartPriceController();
                if (panel != null) {
                    chartPriceFragment.setController(panel);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Makes the fragment and the subscription share one chart controller: the subscription
        // adopts the fragment's controller if it has none, otherwise the fragment gets the stored
        // one.
        if (chartPriceFragment != null) {
            OrderSubscription orderController = getOrderController();
            OrderChartController panel = orderController.getChartPriceController();
            if (panel == null) {
                orderController.setChartPriceController(chartPriceFragment.getController());
            } else {
                chartPriceFragment.setController(panel);
            }
        }
    }

    public void openSlidingPane() {
        if (slidingPanel != null) {
            slidingPanel.openPane();
        }
    }

    /**
     * Copies the launching extras into a new intent for this screen so a restart opens the same
     * order. sameRecord is forced to true, the order id defaults to 0, combo and partition ids are
     * copied only when non-empty, and the dominant price is not copied.
     */
    private Intent buildReopenIntent() {
        Intent intent = new Intent(this, OrderEditActivity.class);
        Bundle bundle = getIntent().getExtras();
        intent.putExtra("atws.contractdetails.data", (Parcelable) bundle.getParcelable("atws.contractdetails.data"));
        intent.putExtra("atws.act.contractdetails.orderSize", bundle.getDouble("atws.act.contractdetails.orderSize"));
        intent.putExtra("atws.act.contractdetails.orderSide", bundle.getChar("atws.act.contractdetails.orderSide"));
        intent.putExtra("atws.act.contractdetails.orderClose", bundle.getBoolean("atws.act.contractdetails.orderClose"));
        intent.putExtra("atws.activity.orders.sameRecord", true);
        intent.putExtra("atws.act.contractdetails.orderOrigin", bundle.getString("atws.act.contractdetails.orderOrigin"));
        intent.putExtra("atws.act.order.orderId", bundle.getLong("atws.act.order.orderId", 0L));
        String comboConid = bundle.getString("atws.activity.order.open.combo.conid");
        if (BaseUtils.isNotEmptyText(comboConid)) {
            intent.putExtra("atws.activity.order.open.combo.conid", comboConid);
        }
        String partitionId = bundle.getString("atws.pportfolio.partition.id");
        if (BaseUtils.isNotEmptyText(partitionId)) {
            intent.putExtra("atws.pportfolio.partition.id", partitionId);
        }
        return intent;
    }

    /**
     * Inflates the performance section once, only for exchanges the subscription allows; it is
     * called from initFragment and on each refreshUi, so a later record change can still enable
     * it.
     */
    private void initPerformanceDetails() {
        if (PerformanceDetailsSubscription.isAllowed(order.getExchangeName())) {
            // An existing container means the section was already inflated.
            if (findViewById(R.id.performance_details_container) == null) {
                ViewStub stub = (ViewStub) findViewById(R.id.performance_details);
                if (stub != null) {
                    String tabTitle = ResourceLookup.getString(R.string.PERFORMANCE_DETAILS);
                    try {
                        stub.setLayoutResource(R.layout.performance_details);
                        View inflated = stub.inflate();
                        final PerformanceDetailsWebWrapper performanceDetailsWebWrapper = new PerformanceDetailsWebWrapper(inflated, this);
                        performanceDetails = new PerformanceWebLayout(performanceDetailsWebWrapper, inflated, R.id.web_app_container, R.id.tws_web_view, tabTitle, performanceExpanded);
                        getOrderController().loadPerformance();
                    } catch (Exception e) {
                        // A failure is logged and performanceDetails stays null, so save and
                        // createSection skip the section.
                        BaseUtils.logError("Failed to initialize " + tabTitle, e);
                    }
                }
            }
        }
    }

    /**
     * Inflates the bond details section once, and only for municipal contracts; refreshUi calls it
     * again while bondDetails is still null.
     */
    private void initBondDetails() {
        if (SecType.isMunicipal(getContract())) {
            if (findViewById(R.id.bond_details_container) == null) {
                ViewStub stub = (ViewStub) findViewById(R.id.bond_details_stub);
                if (stub != null) {
                    String tabTitle = ResourceLookup.getString(R.string.BOND_DETAILS);
                    stub.setLayoutResource(R.layout.bond_details);
                    View inflated = stub.inflate();
                    bondDetails = new OrderValuePanel(this, inflated, R.id.bond_data_column1, R.id.bond_details_container, tabTitle, bondDetailsExpanded);
                    bondDetails.setValueData(order);
                }
            }
        }
    }

    /**
     * Inflates the comparable bonds section for municipal contracts; its bonds are filled from the
     * price cap whenever rules are present, in resumeDelegate and onOrderRules.
     */
    private void initComparableBonds() {
        if (SecType.isMunicipal(getContract())) {
            if (findViewById(R.id.comparable_bonds_container) == null) {
                ViewStub stub = (ViewStub) findViewById(R.id.comparable_bonds_stub);
                if (stub != null) {
                    String tabTitle = ResourceLookup.getString(R.string.COMPARABLE_BONDS);
                    stub.setLayoutResource(R.layout.comparable_bonds);
                    View inflated = stub.inflate();
                    comparableBonds = new ComparableBondsPanel(this, inflated, R.id.comparable_bonds_holder, R.id.comparable_bonds_container, tabTitle, comparableBondsExpanded);
                }
            }
        }
    }

    /**
     * Releases the order panel and marks the performance web wrapper ready when the screen stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (orderPanel != null) {
            orderPanel.release();
        }
        if (performanceDetails != null) {
            PerformanceDetailsWebWrapper wrapper = performanceDetails.getWrapper();
            if (wrapper != null) {
                wrapper.markReady();
            }
        }
    }

    /**
     * The toolbar navigation icon takes the same path as the back key, passing a null event.
     */
    @Override
    protected void attachNavMenuClick() {
        getToolbar().getNavigationView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
    }

    /**
     * Brings the panel in line with the subscription each time the screen resumes; nothing happens
     * before initFragment has built the panel.
     */
    @Override
    protected void resumeDelegate() {
        if (orderPanel != null) {
            OrderSubscription subscription = getOrderController();
            // A new order shows the expanded header. An existing order collapses it and re-runs
            // setOrderId, and the modify slider is reattached in a post so it runs after the
            // pending layout.
            if (orderId == null) {
                titleHeader.setExpanded(true);
            } else {
                titleHeader.setExpanded(false);
                setOrderId(orderId);
                modifySlider.post(new Runnable() {
                    @Override
                    public void run() {
                        orderPanel.attachModifySlider(modifySlider);
                    }
                });
            }
            // Rules the subscription already holds, such as those received before recreation, are
            // applied if the panel has not loaded any yet.
            if (subscription.getOrderRulesResponse() != null && !orderPanel.isRulesLoaded()) {
                orderPanel.applyOrderRules(subscription.getOrderRulesResponse(), orderSide);
            }
            // Saved panel state takes priority; otherwise a new order resets to defaults only when
            // its rules are in and no further rules are pending.
            if (savedOrderData != null) {
                orderPanel.restoreState(savedOrderData);
                savedOrderData = null;
            } else if (orderId == null && subscription.getOrderRulesResponse() != null && !subscription.hasPendingRules()) {
                resetOrderState();
            }
            // Applies an OK result stored by handleActivityResult, then clears it.
            if (pendingResultCode != 0) {
                orderPanel.applyWheelResult(pendingResultCode, wheelResult);
                pendingResultCode = 0;
            }
            // A row stays active if it was active before or after recreation; the flags are
            // matched to rows by index, as onSaveState wrote them.
            if (changedByUser != null) {
                for (int i = 0; i < orderPanel.size(); i++) {
                    BaseOrderRow row = (BaseOrderRow) orderPanel.get(i);
                    row.setActive(row.isActive() || changedByUser[i]);
                    row.reset();
                }
                changedByUser = null;
            }
            // For a live order, the panel is reloaded from the current order display, which may
            // also finish the panel when the order is done.
            if (isOrderLive() && orderController.getOrderDisplay() instanceof OrderDisplay.OrderDisplayWrapper) {
                orderPanel.setOrderData(orderController.getOrderDisplay());
                checkOrderDone((String) orderController.getOrderDisplay().getLabel());
                orderPanel.loadValue(orderController.getOrderDisplay().getDescription(), true);
            }
            orderPanel.refreshRows();
            // The preview shows for a new order once rules exist, or for a live order; a new order
            // without rules yet keeps it hidden.
            orderPanel.setPreviewVisible(orderId == null && orderController.getOrderRulesResponse() != null || isOrderLive());
            orderPanel.refreshFields();
            orderPanel.refreshVisibility();
            updateButtons();
            orderPanel.refreshAll();
            // The main quote StateHolder is created once per subscription. Its fields are the
            // default set plus the preset field when that setting is on, four alternate fields
            // when bond details apply to the security type, and the bond panel's own fields.
            if (getOrderController().getStateHolder() == null) {
                PersistentSettings settings = UserPersistentStorage.getSettings();
                Flags fields = new Flags(defaultFieldSet);
                if (settings != null && settings.isFlagEnabled()) {
                    fields.add(PresetFields.PRESET);
                }

                if (ContractDetailsActivity2.isBondDetailsEnabled(order.getSecTypeCode())) {
                    fields.add(ColumnIds.FIELD_ALT_1).add(ColumnIds.FIELD_ALT_2).add(ColumnIds.FIELD_ALT_3);
                    fields.add(ColumnIds.FIELD_ALT_4);
                }
                if (bondDetails != null) {
                    fields.addFlags(bondDetails.getValueConfig());
                }
                getOrderController().setStateHolder(new StateHolder(OrderEditActivity.this, fields));
            }
            // The StateHolder feeding stateListener is bound once per subscription, with the
            // last-price field only.
            if (getOrderController().getBoundStateHolder() == null) {
                Flags fields = new Flags(minimalFieldSet);
                getOrderController().bindStateHolder(new StateHolder(stateListener, fields));
            }

            // The comparable bonds are filled from the price cap whenever rules are present.
            if (orderController.getOrderRulesResponse() != null && comparableBonds != null) {
                comparableBonds.setBonds(orderController.getOrderRulesResponse().getPriceCap(), orderSide);
            }

            super.resumeDelegate();

            // The saved preview expansion is applied after the base resume and all refreshes, and
            // only once.
            if (previewExpanded != null) {
                orderPanel.setPreviewExpanded(previewExpanded);
                previewExpanded = null;
            }
        }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // Syncs first so values typed but not yet committed are part of the saved state.
        orderPanel.syncFields();
        outState.putString("LOCAL_ORDER_ID", localOrderId);
        OrderEntryState dataHolder = orderPanel.buildOrderInfo();
        if (dataHolder != null) {
            outState.putParcelable("ORDER_DATA", dataHolder);
        }
        // One flag per row, indexed as the panel lists its rows; resumeDelegate reads them back by
        // the same index.
        boolean[] changedByUser = new boolean[orderPanel.size()];
        for (int i = 0; i < orderPanel.size(); i++) {
            changedByUser[i] = ((BaseOrderRow) orderPanel.get(i)).isActive();
        }
        outState.putBooleanArray("CHANGED_BY_USER", changedByUser);
        // The order id is saved only when known; initFragment treats a missing key as a new order.
        if (orderId != null) {
            outState.putLong("ORDER_ID", orderId);
        }
        outState.putBoolean("ATTACHED_ORDER_EXPANDED", orderPanel.isAttachedExpanded());
        outState.putBoolean("IBOT_EXPANDED", orderPanel.isIbotExpanded());
        outState.putBoolean("PREVIEW_ORDER_EXPANDED", orderPanel.isPreviewExpanded());
        if (legsPanel != null) {
            outState.putBoolean("LEGS_EXPANDED", legsPanel.isExpanded());
        }
        if (performanceDetails != null) {
            outState.putBoolean("PERFORMANCE_DETAILS_EXPANDED", performanceDetails.isExpanded());
        }
        if (bondDetails != null) {
            outState.putBoolean("BOND_DETAILS_EXPANDED", bondDetails.isExpanded());
        }
        if (comparableBonds != null) {
            outState.putBoolean("COMPARABLE_BONDS_EXPANDED", comparableBonds.isExpanded());
        }
        outState.putChar("ORDER_SIDE", orderSide);
        if (partitionId != null) {
            outState.putString("PARTITION_ID", partitionId);
        }
        outState.putBoolean("TRANSMIT_SLIDER_LOCK", transmitSliderLock);
    }

    /**
     * Both start methods pass the intent through prepareIntent first.
     */
    @Override
    public void startActivity(Intent i) {
        prepareIntent(i);
        super.startActivity(i);
    }

    @Override
    public void startActivityForResult(Intent i, int requestCode) {
        prepareIntent(i);
        super.startActivityForResult(i, requestCode);
    }

    /**
     * When the launching intent carried a counter, -1 meaning absent, each started screen gets
     * this class name and that counter.
     */
    private void prepareIntent(Intent i) {
        int activityCounter = getIntent().getIntExtra("atws.intent.counter", -1);
        if (activityCounter != -1) {
            i.putExtra("atws.intent.counter.class.name.delegate", OrderEditActivity.class.getName());
            i.putExtra("atws.intent.counter.delegate", activityCounter);
        }
    }

    @Override
    protected void onPrepareDialog(int i, final Dialog dialog) {
        // Cancelling the transmit confirmation releases the transmit lock, so a cancelled
        // confirmation always re-enables submitting; its OK keeps it while the order is sent. Any
        // other dialog closing releases it.
        if (i == 11) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    transmitSliderLock = false;
                }
            });
        } else {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    transmitSliderLock = false;
                }
            });
        }
        // Dialog 20 takes the subscription's pending callback, so the leave action chosen before
        // recreation is restored, or finishRunnable when there is none. The warnings dialog 78
        // reloads its message from the subscription each time it is shown.
        switch (i) {
            case 20:
                setLeaveAction(getOrderController().getPendingCallback());
                break;
            case 78:
                ((MessageDialog) dialog).setMessage(orderController.getWarningMessage());
                break;
            default:
                super.onPrepareDialog(i, dialog);
        }
    }

    /**
     * Builds each dialog by id; ids not handled here, and id 40 when no chart fragment is
     * attached, fall through to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int i, Bundle bundle) {
        Dialog dialog = null;
        switch (i) {
            case 12:
                dialog = ViewUtils.createDialog(this, ResourceLookup.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER), R.string.YES, R.string.NO, cancelRunnable, null);
                break;
            case 13:
                dialog = orderController.createConfirmDialog();
                break;
            case 16:
                dialog = orderController.createErrorDialog();
                break;
            case 20:
                dialog = leaveDialog;
                break;
            case 11:
                dialog = ViewUtils.createConfirmDialog(this, R.string.TRANSMIT_ORDER_CONFIRM, okRunnable, unlockRunnable);
                // Cancelable so back or an outside tap fires the cancel listener set in
                // onPrepareDialog, which releases the transmit lock.
                dialog.setCancelable(true);
                break;
            case 78:
                dialog = orderController.createOrderWarningsDialog(orderPanel);
                break;
            case 91:
                dialog = Dialogs.createPendingAccountDialog(this, i);
                break;
            case 94:
                dialog = Dialogs.createPaperAccountDialog(this, submitAction, null, true, i);
                break;
            case 25:
                dialog = buildSubmitConfirmDialog();
                break;
            case 125:
                dialog = buildPresetsAppliedDialog();
                break;
            case 124:
                dialog = InvalidPresetsDialog.fromBundle(this, bundle);
                break;
            case 26:
                dialog = buildTradeAlertDialog();
                break;
            case 134:
                dialog = ActivityUtils.createAuthDialog(orderController.getOrderCallback(), this);
                break;
            case 139:
                dialog = buildRestartDialog();
                break;
            case 137:
                dialog = buildCompleteApplicationDialog();
                break;
            case 138:
                dialog = buildSubmitYesNoDialog();
                break;
            case 40:
                if (chartPriceFragment != null) {
                    dialog = chartPriceFragment.createDialog(i, bundle);
                }
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(i, bundle);
        }
        return dialog;
    }

    /**
     * The chart settings dialog reloads its settings each time it is shown; other dialogs go to
     * the base class.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (dialog instanceof ChartSettingsDialog) {
            ((ChartSettingsDialog) dialog).loadSettings();
        } else {
            super.onPrepareDialog(id, dialog, args);
        }
    }

    /**
     * Returns the subscription, creating it on the first call. It reuses the one kept for this
     * screen; otherwise it builds one from the current record, side, close flag (null counts as
     * false) and combo id. The first call must therefore come after initFragment has read those
     * fields.
     */
    protected OrderSubscription getOrderController() {
        if (orderController == null) {
            OrderSubscription subscription = getOrderSubscription();
            if (subscription != null) {
                orderController = subscription;
            } else {
                orderController = new OrderSubscription(this, order, orderSide, BaseUtils.toBoolean(orderClose, false), comboConid);
                // A size of 0 means none was given, so the subscription keeps its own default; an
                // order id is set only when editing.
                if (orderSize != 0.0) {
                    orderController.setOrderSize(orderSize);
                }
                if (orderId != null) {
                    orderController.setOrderId(orderId, false);
                }
            }
        }
        return orderController;
    }

    /**
     * Returns the subscription without creating it, so it may be null.
     */
    protected OrderSubscription peekOrderController() {
        return orderController;
    }

    /**
     * Quote updates follow the screen's active state.
     */
    @Override
    protected void setActiveState(boolean active) {
        getOrderController().setQuotesEnabled(active);
    }

    // Builds the order change request and sends it through the order subscription.
    public void launchInstanceEdit(OrderChangeType changeType, boolean needCopySides) {
        JSONObject extraJson = orderPanel.buildRuleRequestJson(changeType, needCopySides);
        if (extraJson != null) {
            getOrderController().sendOrderRequest(changeType, extraJson);
        }
    }

    /**
     * An OK result with extras and a non-zero request code stores its value for resumeDelegate.
     * Trading settings use request code 13 when the panel had edits and 14 when it had none.
     */
    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle extras = data != null ? data.getExtras() : null;
        if (requestCode != 0 && resultCode == RESULT_OK && extras != null) {
            wheelResult = extras.get("atws.activity.wheeleditor.result");
            pendingResultCode = requestCode;
        }
        // After settings were changed with edits present, dialog 139 lets the user restart or keep
        // the edits.
        if (requestCode == 13) {
            showDialog(139);
        } else if (requestCode == 14) {
            // With no edits, the screen restarts at once, using the copied launch extras when
            // present.
            Intent intent = getIntent();
            finish();
            startActivity(reopenIntent != null ? reopenIntent : intent);
        }
    }

    /**
     * The back key and the toolbar navigation end up here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && shouldHandleBack(keyCode, this, this, getWindowComponent())) {
            // When the chart trader pane is closed, back first reopens it and is consumed; only a
            // back press with the pane open leaves the screen.
            if (slidingPanel != null) {
                boolean open = slidingPanel.isOpen();
                if (ChartTraderModel.isDebug()) {
                    BaseUtils.logRecord("slidingPanel.isOpen=" + open);
                }
                if (!open) {
                    openSlidingPane();
                    return handled;
                }
            }
            // Marks the subscription as leaving, then finishes, through the leave dialog when the
            // panel has edits.
            orderController.setLeaving(true);
            runWhenReady(finishRunnable);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Stores the action in the subscription and puts it on both the dialog's YES button and its
     * confirm, so either path runs the same action; NO has no action.
     */
    private void setLeaveAction(Runnable action) {
        if (action == null) {
            action = finishRunnable;
        }
        OrderSubscription controller = getOrderController();
        if (controller != null) {
            controller.setPendingCallback(action);
        }
        leaveDialog.setNegativeButton(ResourceLookup.getString(R.string.NO), null);
        leaveDialog.setPositiveButton(ResourceLookup.getString(R.string.YES), action);
        leaveDialog.setOnConfirm(action);
    }

    /**
     * Runs the action at once when the panel is unmodified; otherwise it waits behind the leave
     * dialog.
     */
    @Override
    public void runWhenReady(Runnable action) {
        if (orderPanel.isModified()) {
            setLeaveAction(action);
            leaveDialog.display();
        } else {
            action.run();
        }
    }

    /**
     * Applies an order rules response. Reload responses are loaded directly on the calling thread;
     * other responses are applied on the UI thread. The comparable bonds are refreshed in both
     * cases.
     */
    void onOrderRules(final OrderRulesResponse rules, final char side) {
        final OrderChangeType changeType = rules.getChangeType();
        if (OrderChangeType.isSecondary(changeType)) {
            BaseUtils.logValue("Processing secondary order rules!" + changeType, true);
        }
        if (OrderChangeType.isReload(changeType)) {
            orderPanel.loadRules(rules);
            orderPanel.refreshRows();
            applyPresets(rules.getPriceRules());
        } else {
            // The price rule is enabled only for combo contracts, as isPriceRelevant decides.
            rules.getPriceRule().setEnabled(isPriceRelevant());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The order description is loaded before the rules are applied, so the rules
                    // act on the current order's values.
                    if (orderController.getOrderDisplay().isValid() && orderController.getOrderDisplay() instanceof OrderDisplay.OrderDisplayWrapper) {
                        orderPanel.loadValue(orderController.getOrderDisplay().getDescription(), false);
                    }
                    orderPanel.applyOrderRules(rules, side);
                    orderController.onRulesApplied();
                    submitWithOrderType(changeType);
                    orderPanel.refreshRows();
                    orderPanel.refreshAll();
                    // The preview shows for a new order or a live one, and stays hidden for an
                    // existing order whose display is not valid.
                    orderPanel.setPreviewVisible(orderId == null || isOrderLive());
                    updateButtons();
                    // Applies a dominant price from the launching intent; the extra is removed
                    // once applied, so later rules do not apply it again.
                    handleDominantPrice(getIntent());
                }
            });
        }
        if (comparableBonds != null && orderController.getOrderRulesResponse() != null) {
            comparableBonds.setBonds(orderController.getOrderRulesResponse().getPriceCap(), orderSide);
        }
    }

    /**
     * With no security type code, the combo contract's own flag decides; otherwise the code is
     * compared with the combo code.
     */
    private boolean isPriceRelevant() {
        String secType = getContract().getSecTypeCode();
        return BaseUtils.isEmptyText(secType) ? getContract().getComboContract().isCombo() : SecType.COMBO.getCode().equals(secType);
    }

    /**
     * Called after a placement succeeds: clears saved row flags, resets the panel, reloads the
     * placed order and switches a new order into edit mode.
     */
    protected void onOrderPlaced(Long orderId) {
        changedByUser = null;
        orderPanel.reset();
        if (orderController.getOrderDisplay().isValid() && orderController.getOrderDisplay() instanceof OrderDisplay.OrderDisplayWrapper) {
            orderPanel.resetModified();
            orderPanel.loadValue(orderController.getOrderDisplay().getDescription(), true);
        }
        // Only a new order adopts the id, which hides the transmit slider and attaches the modify
        // slider.
        if (this.orderId == null) {
            titleHeader.setExpanded(false);
            setOrderId(orderId);
        }
        orderPanel.clearWarnings();
        if (isOrderLive()) {
            orderPanel.setMainRowsData(orderController.getOrderDisplay());
        }
        updateButtons();
        // The trade alert offer, dialog 25, shows after each placement until its NO marks it
        // dismissed.
        if (!ActionDialog.isDismissed(25)) {
            showDialog(25);
        }
        // Loads the placed order into the order list and rebinds the subscription to this screen
        // when the list is available.
        ContractOrdersFragment contractOrders = orderController.loadOrder(orderId);
        if (contractOrders != null) {
            setupAdapter(contractOrders);
            orderController.bindActivity(this);
        }
    }

    /**
     * A new intent can carry a dominant price, applied under the same checks as at launch.
     */
    @Override
    protected void handleNewIntent(Intent intent) {
        super.handleNewIntent(intent);
        handleDominantPrice(intent);
    }

    public void showDefaultPrompt() {
        showTradeInfo((String) null);
    }

    @Override
    protected void openQueryContract() {
        showDefaultPrompt();
    }

    public void showTradeInfo(final String preset) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // The contract search opens on the current side, falling back to 'B' for any other
                // side.
                ActivityUtils.startContractSearch(OrderEditActivity.this, orderSide == 'B' || orderSide == 'S' ? orderSide : 'B', preset, true);
            }
        });
    }

    private void resetOrderState() {
        submitWithOrderType((OrderChangeType) null);
    }

    /**
     * Loads the order display into the panel with the given change type, then checks the price
     * rules for a preset error.
     */
    private void submitWithOrderType(OrderChangeType changeType) {
        orderPanel.setOrderDataWithContext(orderController.getOrderDisplay(), true, changeType);
        OrderRulesResponse orderRulesResponse = orderController.getOrderRulesResponse();
        applyPresets(orderRulesResponse != null ? orderRulesResponse.getPriceRules() : null);
    }

    private void applyPresets(OrderRules priceRules) {
        String error = priceRules != null ? priceRules.getError() : null;
        // A preset error opens dialog 124, with the message passed in the dialog's bundle, and
        // only for a new order.
        if (BaseUtils.isNotEmptyText(error) && orderId == null) {
            Bundle parameters = new Bundle();
            parameters.putString("ERROR_MESSAGE", error);
            showDialog(124, parameters);
        }
    }

    public void setLimitPrice(Double limitPrice) {
        orderController.updateQuantity(orderSide, limitPrice != null ? limitPrice.intValue() : 1);
    }

    /**
     * Builds the page menu. Each toggle item flips its preference and applies it to the open
     * screen at once.
     */
    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        List<PageConfigMenuItem<? extends Object>> list = new ArrayList<>();
        ActivityUtils.addPlaceholderItems(this, getContractData().getSymbol(), list);

        Runnable simplifiedLayout = new Runnable() {
            @Override
            public void run() {
                boolean b = !AppPreferences.INSTANCE.isBasicDisplayMode();
                AppPreferences.INSTANCE.setBasicDisplayMode(b);
                transmitSlider.setSliderEnabled(b);
                modifySlider.setSliderEnabled(b);
                cancelSlider.setSliderEnabled(b);
            }
        };
        list.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.SIMPLIFIED_USER_INTERFACE), PageConfigMenuItem.MenuItemType.CHECK_BOX_DISMISS, simplifiedLayout, AppPreferences.INSTANCE.isBasicDisplayMode(), "SimplifiedUserInterface"));

        if (TradingControl.getInstance().getReadOnlyState().isAskIbotEnabled()) {
            Runnable askIbot = new Runnable() {
                @Override
                public void run() {
                    boolean b = !AppPreferences.INSTANCE.isAskIbotInOe();
                    AppPreferences.INSTANCE.setAskIbotInOe(b);
                    orderPanel.updateIbotRow();
                }
            };
            list.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.SHOW_ASK_IBOT), PageConfigMenuItem.MenuItemType.CHECK_BOX_DISMISS, askIbot, AppPreferences.INSTANCE.isAskIbotInOe(), "ShowAskIbot"));
        }
        if (TradingControl.getInstance().getAllocationHolder().isAllocationEnabled()) {
            Runnable showAccountData = new Runnable() {
                @Override
                public void run() {
                    boolean b = !AppPreferences.INSTANCE.isOrderEditAccountData();
                    AppPreferences.INSTANCE.setOrderEditAccountData(b);
                    orderPanel.refreshAccountData();
                    orderController.setAccountDataVisible(b);
                }
            };
            list.add(new PageConfigMenuItem<>(ResourceLookup.getString(R.string.SHOW_ACCOUNT_DATA), PageConfigMenuItem.MenuItemType.CHECK_BOX_DISMISS, showAccountData, AppPreferences.INSTANCE.isOrderEditAccountData(), "ShowAccountData"));
        }
        ActivityUtils.addCancelAllOrdersItem(this, list, true);
        // The preset item edits this contract's preset when the price rules are PNS-only,
        // otherwise it opens trading settings. Both use getTradingRequestCode, so the result goes
        // to handleActivityResult.
        if (TradingControl.getInstance().getReadOnlyState().isPresetEnabled()) {
            OrderRulesResponse orderRulesResponse = orderController.getOrderRulesResponse();
            if (orderRulesResponse != null) {
                OrderRules orderRules = orderRulesResponse.getPriceRules();
                final boolean isEditPreset = orderRules != null && orderRules.isPnsOnly();
                Runnable editPreset = new Runnable() {
                    @Override
                    public void run() {
                        if (isEditPreset) {
                            TradingSettingsActivity.launchForExchange(OrderEditActivity.this, getContract().getConidEx(), true, getTradingRequestCode());
                        } else {
                            TradingSettingsActivity.launch(OrderEditActivity.this, getTradingRequestCode());
                        }
                    }
                };
                String tag;
                String presetName;
                if (isEditPreset) {
                    presetName = ResourceLookup.getString(R.string.EDIT_PRESET);
                    tag = "EditPreset";
                } else {
                    presetName = ResourceLookup.getString(R.string.TRADING_SETTINGS);
                    tag = "EditPreset";
                }

                list.add(new PageConfigMenuItem<>(presetName, PageConfigMenuItem.MenuItemType.ACTION, editPreset, null, tag));

                ContractInfo details = getContract().getContractInfo();
                boolean presetNameEmpty = orderRules != null && BaseUtils.isEmptyText(orderRules.getPresetName());
                boolean hasUnderlying = details != null && BaseUtils.isNotEmptyText(details.getUnderlying());
                // "Create preset" is offered only for the edit-preset case with an empty preset
                // name and a known underlying, whose name appears in the item label.
                if (isEditPreset && presetNameEmpty && hasUnderlying) {
                    Runnable createPreset = new Runnable() {
                        @Override
                        public void run() {
                            TradingSettingsActivity.launchForExchange(OrderEditActivity.this, getContract().getConidEx(), false, getTradingRequestCode());
                        }
                    };

                    list.add(new PageConfigMenuItem<>(String.format(ResourceLookup.getString(R.string.CREATE_PRESET_X), details.getUnderlying()), PageConfigMenuItem.MenuItemType.ACTION, createPreset, null, "CreatePreset"));
                }
            }
        }

        return list;
    }

    /**
     * Only the performance screen type returns a wrapper, and only if that section was built;
     * every other type logs a failure and returns null.
     */
    @Override
    public PerformanceDetailsWebWrapper createSection(ClientRequest.MessageType screenType) {
        PerformanceDetailsWebWrapper wrapper = null;
        if (screenType == ClientRequest.MessageType.PERF) {
            if (performanceDetails != null) {
                wrapper = performanceDetails.getWrapper();
            }
        } else {
            BaseUtils.logFailure("WebViewWrapper from OrderEditActivity is requested for unknown screenType = " + screenType);
        }
        return wrapper;
    }

    /**
     * Both slider helpers post to the UI thread, so they can be called from any thread.
     */
    protected void showSliders() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelSlider.show();
                modifySlider.show();
                transmitSlider.show();
            }
        });
    }

    protected void hideSliders() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelSlider.hide();
                modifySlider.hide();
                transmitSlider.hide();
            }
        });
    }

    /**
     * Recomputes control visibility from the panel, order id, order status, lock and account, in
     * that order; later steps override earlier ones.
     */
    protected void updateButtons() {
        // For municipal contracts, submit mode shows the transmit slider and preview button;
        // otherwise the muni preview slider replaces them.
        if (transmitSlider != null && muniPreviewSlider != null && previewButton != null && SecType.isMunicipal(getContract())) {
            ViewUtils.setVisibleOrGone(transmitSlider, orderPanel.isSubmitMode());
            ViewUtils.setVisibleOrInvisible(previewButton, orderPanel.isSubmitMode());
            ViewUtils.setVisibleOrGone(muniPreviewSlider, !orderPanel.isSubmitMode());
        }
        // For an existing order: modify slider and cancel button show when rules exist and the
        // panel has changes or is finalizing while modified. Otherwise the cancel slider shows if
        // the panel is unlocked and the status is active. So a live order with an edited price
        // offers modify, while an untouched one offers cancel.
        if (modifySlider != null && cancelButton != null && cancelSlider != null && orderId != null) {
            boolean showModify = orderController.getOrderRulesResponse() != null && (orderPanel.hasChanges() || orderPanel.isFinalizing());
            boolean showCancel = orderPanel.isModified() && showModify;

            ViewUtils.setVisibleOrGone(modifySlider, showCancel);
            ViewUtils.setVisibleOrGone(cancelButton, showCancel);
            ViewUtils.setVisibleOrGone(cancelSlider, !showCancel && !orderPanel.isLocked() && orderController.getOrderDisplay().isValid() &&
                    OrderStatusUtils.isActiveStatus((String) orderController.getOrderDisplay().getLabel()));
            // When an edit slider is visible, the muni preview slider is hidden and the preview
            // button follows showModify.
            if (cancelSlider.getVisibility() == View.VISIBLE || modifySlider.getVisibility() == View.VISIBLE) {
                if (muniPreviewSlider.getVisibility() == View.VISIBLE) {
                    muniPreviewSlider.setVisibility(View.GONE);
                }
                if (previewButton != null) {
                    ViewUtils.setVisibleOrInvisible(previewButton, showModify);
                }
            }
            // The transmit slider is hidden whenever an edit slider is visible.
            if (cancelSlider.getVisibility() == View.VISIBLE || modifySlider.getVisibility() == View.VISIBLE) {
                if (transmitSlider.getVisibility() == View.VISIBLE) {
                    transmitSlider.setVisibility(View.GONE);
                }
            }
            // A done status hides the transmit, preview, muni preview and cancel controls,
            // whatever the steps above decided.
            if (orderController != null) {
                OrderDisplay orderDisplay = orderController.getOrderDisplay();
                if (orderDisplay.isValid() && OrderStatusUtils.isDoneStatus((String) orderDisplay.getLabel())) {
                    BaseUtils.logValue("hiding transmitSlider since OrderStatus is done, " + orderDisplay, true);
                    transmitSlider.setVisibility(View.GONE);
                    previewButton.setVisibility(View.INVISIBLE);
                    muniPreviewSlider.setVisibility(View.GONE);
                    cancelSlider.setVisibility(View.GONE);
                }
            }
        }
        // The placeholder stays while any of the four sliders is not gone.
        ViewUtils.setVisibleOrGone(placeholderView, transmitSlider.getVisibility() != View.GONE || modifySlider.getVisibility() != View.GONE || cancelSlider.getVisibility() != View.GONE || muniPreviewSlider.getVisibility() != View.GONE);
        // The lock only hides or shows the sliders; the visibility flags set above are kept.
        if (!transmitSliderLock) {
            showSliders();
        } else {
            hideSliders();
        }
        orderPanel.attachButton(previewButton);
        // A pending account hides every submit, modify and cancel control.
        if (orderPanel.getAccount() != null && orderPanel.getAccount().isPending()) {
            transmitSlider.setVisibility(View.GONE);
            previewButton.setVisibility(View.INVISIBLE);
            muniPreviewSlider.setVisibility(View.GONE);
            modifySlider.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            cancelSlider.setVisibility(View.GONE);
        }
        updateCreditDebitLabels();
        // The chart price fragment follows every button update.
        if (chartPriceFragment != null) {
            chartPriceFragment.onOeChange(orderPanel, orderId, getOrderController().getOrderRulesResponse());
        }
    }

    /**
     * Shows the credit or debit label beside the entry form, or neither.
     */
    private void updateCreditDebitLabels() {
        ViewUtils.PreviewSide side = ViewUtils.PreviewSide.NONE;
        boolean editable = false;
        if (orderPanel != null) {
            editable = orderPanel.isEditable();
            // A side is worked out only for combos whose panel is not editable and whose limit
            // price is a Double; any other case shows no label.
            if (isPriceRelevant() && !editable) {
                Object value = orderPanel.getLimitPrice();
                if (value instanceof Double) {
                    side = ViewUtils.getPreviewSide(orderPanel.getSide(), (Double) value);
                }
            }
            // The limit price holder shows when the panel is not editable or has a group order.
            ViewUtils.setVisibleOrGone(limitPriceHolder, !editable || orderPanel.hasGroupOrder());
        }
        ViewUtils.setVisibleOrGone(entryCreditLabel, side == ViewUtils.PreviewSide.CREDIT);
        ViewUtils.setVisibleOrGone(entryDebitLabel, side == ViewUtils.PreviewSide.DEBIT);
    }

    /**
     * Municipal and other bonds refresh the order with the side-change type; any other security
     * asks for new rules with the order type change and copied sides, and only when validate(true,
     * true) returns false.
     */
    void handleSideChange() {
        SecType secType = SecType.fromCode(getContract().getSecTypeCode());
        if (SecType.MUNI == secType || SecType.BOND == secType) {
            getOrderController().refreshOrder(order, orderSide, OrderChangeType.SIDE_CHANGE);
        } else {
            if (!getOrderPanel().validate(true, true)) {
                launchInstanceEdit(OrderChangeType.ORDER_TYPE_CHANGE, true);
            }
        }
    }

    /**
     * With hide set, or for non-combos, both preview labels hide; otherwise the side comes from
     * the panel side and target price.
     */
    private void updateCreditDebitPreview(boolean hide) {
        ViewUtils.PreviewSide side = ViewUtils.PreviewSide.NONE;
        if (!hide && isPriceRelevant() && orderPanel != null) {
            side = ViewUtils.getPreviewSide(orderPanel.getSide(), orderPanel.getTargetPriceValue());
        }
        ViewUtils.setVisibleOrGone(previewCreditLabel, side == ViewUtils.PreviewSide.CREDIT);
        ViewUtils.setVisibleOrGone(previewDebitLabel, side == ViewUtils.PreviewSide.DEBIT);
    }

    /**
     * Posted to the UI thread; collapses the preview and reattaches the preview button before
     * updating the buttons.
     */
    protected void resetAfterPreview() {
        if (orderPanel != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    orderPanel.setPreviewExpanded(false);
                    orderPanel.attachButton(previewButton);
                    updateButtons();
                }
            });
        }
    }

    /**
     * Switches the screen into modify mode for the given id.
     */
    private void setOrderId(Long orderId) {
        this.orderId = orderId;
        BaseUtils.logValue("hiding transmitSlider. set orderId=" + orderId, true);
        transmitSlider.setVisibility(View.GONE);
        orderPanel.attachModifySlider(modifySlider);
        // The cancel slider shows only while the panel is unlocked.
        if (!orderPanel.isLocked()) {
            cancelSlider.setVisibility(View.VISIBLE);
        }
        if (orderController.getOrderDisplay().isValid()) {
            checkOrderDone((String) orderController.getOrderDisplay().getLabel());
        }
    }

    /**
     * A done status finishes the panel and hides the submit controls.
     */
    private void checkOrderDone(String status) {
        if (OrderStatusUtils.isDoneStatus(status)) {
            orderPanel.finish();
            BaseUtils.logValue("hiding transmitSlider. checkOrderIsDone orderDone, " + status, true);
            transmitSlider.setVisibility(View.GONE);
            previewButton.setVisibility(View.INVISIBLE);
            muniPreviewSlider.setVisibility(View.GONE);
            cancelSlider.setVisibility(View.GONE);
        }
        // A "Cancelled" status closes the screen after a 2000 ms timer, run on the UI thread
        // through finishRunnable.
        if ("Cancelled".equals(status)) {
            TimerThread.startTimer("SelfDestructor", 2000L, new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(finishRunnable);
                }
            });
        }
    }

    /**
     * Live means an order id is known and the subscription's order display is valid.
     */
    private boolean isOrderLive() {
        return orderController.getOrderDisplay() != null && orderController.getOrderDisplay().isValid() && orderId != null;
    }

    /**
     * Refreshes everything that depends on the market record; called on the UI thread for each
     * quote update.
     */
    protected void refreshUi() {
        pricePanel.onStateChanged(order);
        // Legs text is formatted for the current side; an empty text hides the legs and collapses
        // the section.
        String expanded = order.getLegsText();
        if (legsHolder != null) {
            if (BaseUtils.isNotEmptyText(expanded)) {
                legsHolder.setVisibility(View.VISIBLE);
                legsPanel.setExpanded(true);
                String legsText = LegsFormatter.applyReplacements(expanded, orderSide);
                // The rows are rebuilt only when the formatted text changes, and only when parsing
                // yields at least one leg.
                if (!BaseUtils.equalsIgnoreEmpty(this.legsText, legsText)) {
                    this.legsText = legsText;
                    List<List<String>> legs = LegsSection.parseLegs(this.legsText);
                    int count = legs.size();
                    if (count > 0) {
                        legsPanel.setLegsSum(count);
                        LegsSection.fillLegsContainer(legsHolder, legs, buyColor100, sellColor100);
                    }
                }
            } else {
                legsHolder.setVisibility(View.GONE);
                legsPanel.setExpanded(false);
            }
        }

        if (titleHeader != null) {
            String description = ContractDescription2.fromContract(order);
            if (BaseUtils.isNotEmptyText(description)) {
                titleHeader.setDescription(description, orderSide);
            }
        }

        // The bond section is refreshed if it exists, otherwise creation is attempted again; the
        // performance section is retried each time.
        if (bondDetails != null) {
            bondDetails.setValueData(order);
        } else {
            initBondDetails();
        }
        initPerformanceDetails();

        // Once the security type is known, stocks are saved to the recent-visited cache, which is
        // trimmed and closed each time; the flag keeps this to one pass.
        if (!contractDataDone && BaseUtils.isNotEmptyText(order.getSecTypeCode())) {
            if (SecType.fromCode(order.getSecTypeCode()) == SecType.STOCK) {
                RecentVisitedCache cache = new RecentVisitedCache(getApplicationContext());
                cache.save(new RecentVisitedItem(Integer.toString(order.getConId()), System.currentTimeMillis()));
                cache.trim();
                cache.close();
            }
            contractDataDone = true;
        }
        if (chartPriceFragment != null) {
            chartPriceFragment.onQuoteUpdate(order);
        }
    }

    void postRefresh() {
        runOnUiThread(syncOrderRunnable);
    }

    /**
     * Applies a dominant price from the intent extra; Double.MAX_VALUE marks it as absent, which
     * also covers a null intent.
     */
    private void handleDominantPrice(Intent intent) {
        double dominantPrice = Double.MAX_VALUE;
        if (intent != null) {
            dominantPrice = intent.getDoubleExtra("atws.act.order.dominant_price", Double.MAX_VALUE);
        }
        if (dominantPrice != Double.MAX_VALUE) {
            // For an order that is done or cancelling, a toast is shown and the extra is left in
            // place.
            if (OrderStatusUtils.isDoneOrCancelling((String) orderController.getOrderDisplay().getLabel())) {
                Toast.makeText(this, R.string.ORDER_HAS_ALREADY_BEEN_DONE, Toast.LENGTH_LONG).show();
            } else {
                orderPanel.applyDominantPrice(dominantPrice);
                // The extra is removed after use so later rules or resumes do not apply it again.
                intent.removeExtra("atws.act.order.dominant_price");
            }
        }
    }

    void clearTransmitLock() {
        transmitSliderLock = false;
    }

    /**
     * Stores the TIF conflict in the subscription before showing the warnings dialog 78, whose
     * message onPrepareDialog reads from the subscription.
     */
    protected void reviewOrder(OrderEntryDataHolder.TifConflictHolder tifConflictHolder) {
        orderController.showTifConflict(tifConflictHolder);
        showDialog(78);
    }

    /**
     * Preview data is applied before the preview labels are worked out from it.
     */
    public void applyPreview(OrderPreviewMessage.OrderPreviewDetails orderPreview) {
        orderPanel.applyPreview(orderPreview);
        updateCreditDebitPreview(false);
    }

    /**
     * Trade alert offer shown after placement; YES activates alerts directly when the read-only
     * state says so, otherwise it asks for an email in dialog 26.
     */
    private BackgroundActivityDialog buildSubmitConfirmDialog() {
        BackgroundActivityDialog dialog = new BackgroundActivityDialog(this, 25, false, false);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TradingControl.getInstance().getReadOnlyState().isTradeAlertDirect()) {
                    orderController.activateTradeAlert();
                } else {
                    showDialog(26);
                }
            }
        };
        dialog.setMessage(ResourceLookup.getStringWithArg(R.string.INIT_TRADE_ALERT, "${mobileTws}"));
        dialog.setOnConfirm(runnable);
        dialog.setPositiveButton(ResourceLookup.getString(R.string.YES), runnable);
        // NO marks dialog 25 dismissed, so onOrderPlaced does not offer it again.
        dialog.setNegativeButton(ResourceLookup.getString(R.string.NO), new Runnable() {
            @Override
            public void run() {
                ActionDialog.markDismissed(25);
            }
        });
        return dialog;
    }

    /**
     * Collects an email and creates an alert for the account, then activates it.
     */
    private BackgroundActivityDialog buildTradeAlertDialog() {
        Account account = TradingControl.getInstance().getAccount();
        // A user who is not a financial advisor and has all accounts selected gets the account of
        // the placed order, when the order display holds one.
        if (account != null && account.isAllAccounts() && !TradingControl.getInstance().getUserProfile().isFinancialAdvisor()) {
            OrderDisplay orderDisplay = orderController.getOrderDisplay();
            Object accountFromOrder = orderDisplay.isValid() ? orderDisplay.getDisplayText() : null;
            if (accountFromOrder instanceof Account) {
                BaseUtils.logValue(String.format("OrderEditActivity: Trade Alert for none-FA user with selected %s, using %s from placed order.", account, accountFromOrder), true);
                account = (Account) accountFromOrder;
            }
        }
        String email = AppPreferences.INSTANCE.getEmail();
        if (BaseUtils.isNotEmptyText(email)) {
            // Tabs and line breaks are removed and the text trimmed; the result is both the
            // dialog's starting email and the alert name.
            email = email.replaceAll("[\\t\\n\\r]", "").trim();
        }
        final String alertName = email;
        final Account alertAccount = account;
        return Dialogs.createEmailDialog(this, 26, email, new Runnable() {
            @Override
            public void run() {
                AlertInfo alertInfo = AlertInfo.create(alertName, alertAccount);
                final AlertActivate activate = new AlertActivate();
                final SendAlertRequest request = new SendAlertRequest();
                // Both callbacks can run off the UI thread, so errors are shown through showError,
                // which posts the toast.
                request.send(true, alertInfo, new AlertCallback() {
                    void showError(final String error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OrderEditActivity.this, error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        if (BaseUtils.isRecording()) {
                            BaseUtils.logMessage("New alert creation success");
                        }
                        // After creation succeeds, the offer is marked dismissed and the new alert
                        // is activated by its id.
                        ActionDialog.markDismissed(25);
                        activate.activate(request.getAlertId(), true, new AlertCallback() {
                            @Override
                            public void onFailure() {
                                BaseUtils.logFailure("[alertId=" + request.getAlertId() + ";active=true failed:" + activate.getErrorMessage());
                                showError("Activation/Deactivation failed:" + activate.getErrorMessage());
                            }

                            @Override
                            public void onSuccess() {
                                if (BaseUtils.isRecording()) {
                                    BaseUtils.logMessage("[alertId=" + request.getAlertId() + "] Alert status set to active=true");
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        BaseUtils.logFailure("New alert creation failed:" + request.getErrorMessage());
                        showError(request.getErrorMessage());
                    }
                });
            }
        });
    }

    /**
     * Explains that presets were applied. The message is filled with parameters holding the
     * contract id and the trading request code.
     */
    private BackgroundActivityDialog buildPresetsAppliedDialog() {
        final BackgroundActivityDialog dialog = new BackgroundActivityDialog(this, 125, false, false);
        String params = "CEX=" + getContract().getConidEx() + "&OPIM=true&reqId=" + getTradingRequestCode();
        Spanned message = ViewUtils.toSpanned(ResourceLookup.getFormattedString(R.string.PRESETS_APPLIED_DIALOG_MESSAGE_2, params));
        dialog.getMessageView().setText(message);
        // "Don't show" marks dialog 125 dismissed and hides the preset notice in the panel.
        dialog.setPositiveButton(ResourceLookup.getString(R.string.PRESETS_APPLIED_DIALOG_DONT_SHOW), new Runnable() {
            @Override
            public void run() {
                ActionDialog.markDismissed(125);
                OrderEntryDataHolder.PresetAppliedHolder holder = getOrderPanel() != null ? getOrderPanel().getPresetHolder() : null;
                if (holder != null) {
                    holder.setPresetHidden(true);
                }
            }
        });
        dialog.setNeutralButton(ResourceLookup.getString(R.string.PRESETS_APPLIED_DIALOG_KEEP_SENDING), null);
        // The neutral button is recoloured with the theme's primary text colour once the dialog is
        // shown and the button exists.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button negBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                negBtn.setTextColor(ViewUtils.getThemeColor(negBtn.getContext(), R.attr.primary_text));
            }
        });
        return dialog;
    }

    /**
     * Shows the price cap prompt; it cannot be cancelled, and OK closes the screen.
     */
    private AlertDialog buildCompleteApplicationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        MuniComplianceResponse priceCap = orderController.getOrderRulesResponse() != null ? orderController.getOrderRulesResponse().getPriceCap() : null;
        if (priceCap != null) {
            builder.setMessage(priceCap.getPrompt());
        }
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Shows the price cap error as HTML; YES sends through submitAction, while NO closes the
     * dialog and brings the sliders back.
     */
    private AlertDialog buildSubmitYesNoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        MuniComplianceResponse priceCap = orderController.getOrderRulesResponse() != null ? orderController.getOrderRulesResponse().getPriceCap() : null;
        if (priceCap != null) {
            builder.setMessage(Html.fromHtml(priceCap.getError()));
        }
        builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitAction.run();
            }
        });
        builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showSliders();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Apply restarts the screen with its current intent; keep changes just closes the dialog.
     */
    private AlertDialog buildRestartDialog() {
        BackgroundActivityDialog dialog = new BackgroundActivityDialog(this, 139, true, false);
        dialog.setMessage(R.string.RESTART_AFTER_PRESET_CHANGE);
        dialog.setPositiveButton(ResourceLookup.getString(R.string.APPLY_PRESETS), new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        dialog.setNeutralButton(ResourceLookup.getString(R.string.KEEP_CHANGES), null);
        return dialog;
    }

    public void openTradingSettingsFor(boolean isEditPreset) {
        TradingSettingsActivity.launchForExchange(this, getContract().getConidEx(), isEditPreset, getTradingRequestCode());
    }

    public void openTradingSettingsDefault() {
        TradingSettingsActivity.launchForDecisionMaker(this, getTradingRequestCode());
    }

    /**
     * 14 when the panel exists and is unmodified, 13 otherwise, which includes a null panel;
     * handleActivityResult branches on these codes.
     */
    protected int getTradingRequestCode() {
        return orderPanel != null && !orderPanel.isModified() ? 14 : 13;
    }

    /**
     * Opens the subscription's mid-price help when that feature is enabled, otherwise the local
     * bottom sheet.
     */
    public void showMidPriceHelp() {
        if (TradingControl.getInstance().getReadOnlyState().isMidPriceHelpEnabled()) {
            getOrderController().openMidPriceHelp();
        } else {
            showMidPriceHelpSheet();
        }
    }

    /**
     * Passes the contract data, side and whether the order is new to the sheet.
     */
    public void showMidPriceHelpSheet() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("atws.contractdetails.data", contractDetailsData);
        bundle.putChar("atws.act.contractdetails.orderSide", orderSide);
        bundle.putBoolean("atws.activity.order.midprice.is.new.order", orderPanel != null && orderPanel.isNewOrder());

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("midPriceHelp");
        MidPriceHelpBottomSheet sheet;
        if (fragment != null) {
            sheet = (MidPriceHelpBottomSheet) fragment;
        } else {
            sheet = new MidPriceHelpBottomSheet();
        }

        // The sheet is found by tag and shown only when not already added, so repeated taps do not
        // stack copies or replace its arguments.
        if (!sheet.isAdded()) {
            sheet.setArguments(bundle);
            sheet.show(getSupportFragmentManager(), "midPriceHelp");
        }
    }

    /**
     * Content is first wrapped in the chart trader sliding pane, when enabled, then passed to the
     * base wrapping.
     */
    @Override
    protected View wrapContentView(View toWrap) {
        return super.wrapContentView(attachToolbar(toWrap));
    }

    private View attachToolbar(View toWrap) {
        // With the sliding panel disabled the content is returned unchanged, and slidingPanel and
        // the chart views stay null; their users null-check them or are guarded by
        // chartTraderEnabled.
        if (TradingControl.getInstance().getReadOnlyState().isSlidingPanelEnabled()) {
            View activityView = getLayoutInflater().inflate(R.layout.right_sliding_panel, null);
            slidingPanel = (TransparentSlidingPaneLayout) activityView.findViewById(R.id.sliding_panel);
            slidingPanel.setSliderFadeColor(ResourceLookup.getColor(R.color.price_selector_panel_fade_color));
            FrameLayout mainPanel = (FrameLayout) activityView.findViewById(R.id.sliding_main);
            mainPanel.addView(toWrap);
            View chartTraderFragment = getLayoutInflater().inflate(R.layout.chart_trader, null);
            slidingRightPanel = (FrameLayout) activityView.findViewById(R.id.sliding_right);
            slidingRightPanel.addView(chartTraderFragment);
            chartTraderIndicator = chartTraderFragment.findViewById(R.id.chart_trader_indicator);
            chartPriceSelectView = chartTraderFragment.findViewById(R.id.chart_price_select_fragment);
            chartTraderButton = activityView.findViewById(R.id.chart_trader_btn);
            chartTraderButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    slidingPanel.closePane();
                    ViewUtils.animateClick(view);
                }
            });
            // The drawer is unlocked while the pane is open and locked closed when it closes;
            // closing also moves focus to the right panel and releases the chart lifecycle.
            slidingPanel.setPanelSlideListener(new PanelSlideListener() {
                @Override
                public void onPanelSlide(View drawerView, float slideOffset) {
                    updateChartAlpha(slideOffset);
                    applyPanelSlide(slideOffset);
                }

                @Override
                public void onPanelOpened(View panel) {
                    getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
                }

                @Override
                public void onPanelClosed(View panel) {
                    getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
                    slidingRightPanel.requestFocus();
                    refreshChartPanel();
                }
            });
            toWrap = activityView;
        }
        return toWrap;
    }

    /**
     * Shifts the right panel's padding with the slide. At density 2, max is 40 px: offset 0 gives
     * left 32 + 40 = 72 and right 0, and offset 1 gives left 32 and right 40.
     */
    private void applyPanelSlide(float panelOffset) {
        float density = slidingRightPanel.getContext().getResources().getDisplayMetrics().density;
        int max = (int) (20f * density);
        int left = (int) (max * (1f - panelOffset));
        setLeftPadding(slidingRightPanel, (int) (16f * density) + left);
        setRightPadding(slidingRightPanel, max - left);
    }

    private void refreshChartPanel() {
        if (chartPriceFragment != null) {
            chartPriceFragment.releaseLifecycle();
        }
    }

    /**
     * Skips changes of 0.07 or less unless the offset reaches 0 or 1. The black overlay's alpha is
     * 130 at offset 0 and 0 at offset 1, and the chart view's alpha goes from 1.0 to 0.5.
     */
    private void updateChartAlpha(float slideOffset) {
        if (chartTraderEnabled && (Math.abs(chartTraderIndicator.getAlpha() - slideOffset) > 0.07 || slideOffset == 0f || slideOffset == 1)) {
            chartTraderIndicator.setAlpha(slideOffset);
            slidingPanel.setBackgroundColor(Color.HSVToColor((int) (130 * (1 - slideOffset)), new float[]{0f, 0f, 0f}));
            chartPriceSelectView.setAlpha(0.5f + (1f - slideOffset) / 2);
        }
    }

    /**
     * Clears the indicator, the black overlay and the chart view's alpha.
     */
    private void resetChartOverlay() {
        chartTraderIndicator.setAlpha(0);
        slidingPanel.setBackgroundColor(Color.HSVToColor(0, new float[]{0f, 0f, 0f}));
        chartPriceSelectView.setAlpha(0);
    }

    /**
     * The chart settings dialog (40) is built by the chart price fragment.
     */
    @Override
    public void openSettings() {
        showDialog(40);
    }

    @Override
    public void setChartTraderSupported(final boolean enabled) {
        // Does nothing if the setting is unchanged or the panel is absent. While layout is
        // pending, the visibility change is posted; it shows the setting of the latest call,
        // which a later call made after the layout has already applied.
        if (slidingRightPanel != null && chartTraderEnabled != enabled) {
            resetChartOverlay();
            if (slidingPanel.isLayoutPending()) {
                slidingRightPanel.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.setVisibleOrGone(slidingRightPanel, chartTraderEnabled);
                    }
                });
            } else {
                ViewUtils.setVisibleOrGone(slidingRightPanel, enabled);
                if (enabled) {
                    applyPanelSlide(slidingPanel.isOpen() ? 1f : 0f);
                }
            }
            if (!enabled) {
                slidingPanel.setBackgroundColor(Color.HSVToColor(0, new float[]{0f, 0f, 0f}));
            }

            // Right padding of the toolbar and root layout is the preview slider dimension while
            // enabled, and 0 otherwise.
            int margin = enabled ? ResourceLookup.getDimensionPixels(R.dimen.oe_slider_preview) : 0;
            setRightPadding(getToolbar(), margin);
            setRightPadding(findViewById(R.id.root_layout), margin);
            this.chartTraderEnabled = enabled;
            if (!enabled && chartPriceFragment != null) {
                chartPriceFragment.dismissDialog();
            }
            if (chartTraderEnabled) {
                slidingPanel.post(new Runnable() {
                    @Override
                    public void run() {
                        updateChartAlpha(slidingPanel.isOpen() ? 1f : 0f);
                    }
                });
            }
        }
    }

    /**
     * Both padding helpers accept null and keep the other three paddings.
     */
    private static void setRightPadding(View viewById, int value) {
        if (viewById != null) {
            viewById.setPadding(viewById.getPaddingLeft(), viewById.getPaddingTop(), value, viewById.getPaddingBottom());
        }
    }

    private static void setLeftPadding(View viewById, int value) {
        if (viewById != null) {
            viewById.setPadding(value, viewById.getPaddingTop(), viewById.getPaddingRight(), viewById.getPaddingBottom());
        }
    }

    /**
     * Opens the editor for a reported order, building the contract selection from the report and
     * passing its side and order id.
     */
    public static void launchEditor(Activity act, OrderReport item, Boolean sameRecord, Double dominantPrice) {
        ContractSelection selection = new ContractSelection(item.getOwner(), item.getAccount(), item.getRoute(),
                item.getDisplayName(), null, item.getAccount(), item.getOrderType(), item.getTimeInForce(), item.getFillStatus(),
                item.getLimitPrice(), item.getSymbolName());

        Intent contractEntryIntent = new Intent(act, OrderEditActivity.class);
        contractEntryIntent.putExtra("atws.contractdetails.data", selection);
        contractEntryIntent.putExtra("atws.act.contractdetails.orderSide", item.getSide());
        contractEntryIntent.putExtra("atws.act.order.orderId", item.getOrderId());
        if (sameRecord != null) {
            contractEntryIntent.putExtra("atws.activity.orders.sameRecord", true);
        }
        // The dominant price is added only when given, and then applied by handleDominantPrice.
        if (dominantPrice != null) {
            contractEntryIntent.putExtra("atws.act.order.dominant_price", dominantPrice);
        }
        act.startActivity(contractEntryIntent);
    }

    /**
     * Maps the chart's price types to the panel's prices; any other type returns null.
     */
    @Override
    public Object getPrice(ChartPriceType priceType) {
        switch (priceType) {
            case limit:
                return orderPanel.getLimitPrice();
            case stop:
                return orderPanel.getStopPrice();
            case trigger:
                return orderPanel.getTriggerPrice();
            case priceCap:
                return orderPanel.getPriceCap();
        }
        return null;
    }

    /**
     * Writes a price set on the chart into the matching panel field; other types are ignored.
     */
    @Override
    public void setPrice(ChartPriceType priceType, double price) {
        switch (priceType) {
            case limit:
                orderPanel.setLimitPrice(price);
                break;
            case stop:
                orderPanel.setStopPrice(Double.valueOf(price));
                break;
            case trigger:
                orderPanel.setTriggerPrice(Double.valueOf(price));
                break;
            case priceCap:
                orderPanel.setPriceCap(Double.valueOf(price));
                break;
        }
    }

    /**
     * True when the order presets were applied only in part: the rules reject some of their
     * fields.
     */
    public boolean hasOrderErrors() {
        OrderRulesResponse response = orderController != null ? orderController.getOrderRulesResponse() : null;
        OrderRules rules = response != null ? response.getOrderRules() : null;
        return rules != null && rules.getInvalidFields() != null && !rules.getInvalidFields().isEmpty();
    }

    /**
     * Shows a tooltip at the preset error view when preset notices are allowed, otherwise dialog
     * 125.
     */
    public void showPresetError() {

        if (isPresetAppliedAllowed()) {
            showTooltip(TooltipManager.getInstance().createTooltip(this, TooltipType.PRESET_ERROR_HELP, 49),
                    findViewById(R.id.preset_applied_error));
        } else {
            showDialog(125);
        }
    }

    /**
     * Allowed only when the record's exchange name matches the delayed market data code.
     */
    public boolean isPresetAppliedAllowed() {
        return MarketDataAvailability.delayedCode.matchesCode(order.getExchangeName());
    }

    @Override
    protected boolean supportsTooltips() {
        return true;
    }

    /**
     * Commits any field values still being typed into the panel.
     */
    public void clearPendingEdits() {
        getOrderPanel().syncFields();
    }

}
