/*
 * Hosts the option chain screen: swipeable chain pages with tabs, a price header, and a bottom
 * sheet with the strategy builder, leg count and action buttons. Data work goes to an
 * OptionChainController presenter, reused from the window component when one exists, and page, tab
 * and dialog handling goes to an OptionChainViewController. Builder mode is switched only through
 * updateWhenAllowed, which compares the requested mode with the presenter and either builds a
 * ComboBuilder and expands the sheet or closes the builder, asking for confirmation first when
 * legs are selected. Builder mode and edit mode survive recreation through the saved bundle.
 */
package atws.activity.combo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.allocation.Account;

import app.LogUtils;
import app.StringVector;

import atws.activity.base.BaseActivity;
import atws.activity.base.ColumnsEditorActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.combo.chainsettings.ChainSettingsActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.combo.ComboBuilder;
import atws.shared.activity.optionchain.ComboListener;
import atws.shared.activity.optionchain.OptionChainPage;
import atws.shared.activity.optionchain.OptionChainPageTracker;
import atws.shared.activity.optionchain.OptionChainRowsCallback;
import atws.shared.activity.optionchain.OptionChainUtils;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.dialog.BackgroundActivityDialog;
import atws.shared.app2.ComponentLocator;
import atws.shared.state.StateListener;
import atws.shared.persistent.ChainFilterOption;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.DetailHeaderHolder;
import atws.shared.ui.SwipePageFlipper;
import atws.shared.ui.SyncEventRelativeLayout;
import atws.shared.ui.component.ChevronDrawable;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.component.NewButton;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import optionchain.OptionChain;
import optionchain.OptionChainLegData;
import optionchain.OptionChainSelectedLeg;

import contract.Right;

import marketdata.ColumnIds;

import pricing.MarketRecord;
import pricing.TradingControl;

public class OptionChainActivity extends BaseActivity<OptionChainController> implements MenuItemsProvider {
    /**
     * Set in onCreateGuarded; the click listeners check it for null because onCreateGuarded
     * catches any exception and can return before assigning it.
     */
    private OptionChainController presenter;

    private DetailHeaderHolder pricePanel;
    /**
     * This adapter goes to the rows callback, the combo listener and every page table; the view
     * controller receives its own adapter instance built from the same activity.
     */
    private OptionChainActivityAdapter chainHost;
    private OptionChainViewController chainController;
    private View orderLegButton;
    private ComboActionButton orderStrategyHelper;
    private View addWatchlistLegButton;
    private View addWatchlistButton;
    private View quoteDetailsButton;
    private ComboBuilder comboBuilderHelper;
    private View mainLayout;
    private View comboLegsButtonPanel;
    private LinkTextView strategyBuilderHelperLink;
    private StrategyBuilderHelper strategyBuilderHelperController;

    /**
     * The sheet's expanded or collapsed state drives the chevrons, the back key, edit mode
     * expansion and how hideStrategyBuilder refreshes the page.
     */
    private BottomSheetBehavior<View> bottomSheet;

    private View bottomSheetView;
    private View strategyBuilderHeader;
    private TextView strategyBuilderLegs;
    private TextView legCountText;
    private SwitchCompat strategyBuilderSwitch;
    private View comboOptionsButtonPanel;

    /**
     * Saved under edit_mode, but only read back when builder mode was also saved as on.
     */
    private boolean editMode = false;

    private Button editLegsButton;
    private ChevronView expandChevron1;
    private ChevronView expandChevron2;

    private final View.OnClickListener quoteDetailsListener = new View.OnClickListener()
    {
        public void onClick(final View v) {
            if (presenter != null) {
                presenter.viewQuoteDetails();
            }
        }
    };

    private final View.OnClickListener addWatchlistListener = new View.OnClickListener()
    {
        public void onClick(final View v) {
            if (presenter != null) {
                presenter.reloadData();
            }
        }
    };

    private final View.OnClickListener addWatchlistLegListener = new View.OnClickListener()
    {
        public void onClick(final View v) {
            if (presenter != null) {
                presenter.startRefreshing();
            }
        }
    };

    /**
     * When there is no account or the account is pending, and the menu is visible, the tap is
     * dropped and no combo order is submitted.
     */
    private final View.OnClickListener orderStrategyListener = new View.OnClickListener()
    {
        public void onClick(final View v) {
            if (presenter != null) {
                if (isAccountUnavailable() && isMenuVisible()) {
                    return;
                }
                presenter.submitComboOrder();
            }
        }
    };

    /**
     * Same account and menu check as the strategy button; if it passes, the tap only asks the
     * presenter to stop refreshing.
     */
    private final View.OnClickListener orderLegListener = new View.OnClickListener()
    {
        public void onClick(final View v) {
            if (presenter != null) {
                if (isAccountUnavailable() && isMenuVisible()) {
                    return;
                }
                presenter.stopRefreshing();
            }
        }
    };

    /**
     * Snapshot of the layout's column ids, taken when the column editor opens;
     * handleActivityResult compares it with the ids after editing.
     */
    private List<Integer> columnIds = new ArrayList<>();
    private final View.OnClickListener editLegsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggling passes expand true, so entering edit mode also opens the sheet if it is not
            // expanded.
            setEditMode(!editMode, true);
        }
    };

    @Override
    public BaseSubscription getDefaultState() {
        // The presenter serves as the default subscription state; it is null if onCreateGuarded
        // failed before creating it.
        return getPresenter();
    }

    @Override
    protected void onCreateGuarded(final Bundle savedInstanceState) {
        // Every step below runs inside one try, so an exception partway leaves the later fields
        // null and is only logged.
        try {
            setContentView(R.layout.option_chain);
            getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            chainController = new OptionChainViewController(new OptionChainActivityAdapter(this), R.id.combo_expiries);
            chainHost = new OptionChainActivityAdapter(this);
            // the pages exist before the screen is bound: binding subscribes and refreshes the shown page
            chainController.setSwiper(new SwipePageFlipper(this, R.id.swipe_list, new OptionChainRowsCallback(chainHost)));

            final Intent intent = getIntent();
            String conidExchange = intent.getStringExtra("atws.activity.conidExchange");
            String symbol = intent.getStringExtra("atws.activity.symbol");
            String secType = intent.getStringExtra("atws.activity.secType");
            // Inline errors stay on when the intent lacks this extra.
            chainController.setInlineErrors(intent.getBooleanExtra("atws.selectcontract.target.activity", true));
            // The record is looked up by the conid and exchange string from the intent and handed
            // to both the new presenter and the combo listener.
            final MarketRecord rec = TradingControl.getInstance().findRecord(conidExchange);

            mainLayout = findViewById(R.id.main_layout);
            bottomSheetView = findViewById(R.id.bottom_sheet);
            strategyBuilderHeader = bottomSheetView.findViewById(R.id.strategy_builder_header);
            strategyBuilderHelperLink = (LinkTextView) bottomSheetView.findViewById(R.id.strategy_builder_helper);
            // Tapping the help link turns builder mode on.
            strategyBuilderHelperController = new StrategyBuilderHelper(strategyBuilderHelperLink, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWhenAllowed(true);
                }
            });
            legCountText = (TextView) strategyBuilderHeader.findViewById(R.id.strategy_builder_legs);

            OptionChainController existingPresenter = getWindowComponent();
            // Reusing the window component keeps the presenter, with its selection and builder
            // state, across activity recreation; a new presenter is made only when none is held.
            presenter = existingPresenter == null ? new OptionChainController(this, conidExchange, symbol, secType, rec) : existingPresenter;
            chainController.setListener(new ComboListener(chainHost, getToolbar(), rec, symbol));
            // Adding a leg refreshes the page tracker. Removing one shows the help link and hides
            // the leg button panel only when no legs remain, and rewrites the count; for example,
            // removing the last leg writes 0.
            presenter.getSelection().addListener(new OptionChain.OptionChainListener() {
                @Override
                public void onLegChanged(int index) {
                    // nothing to do
                }

                @Override
                public void onLegAdded(OptionChainSelectedLeg optionChainSelectedLeg) {
                    presenter.getDisplayState().refresh();
                }

                @Override
                public void onLegRemoved(int legCount) {
                    ViewUtils.setVisible(strategyBuilderHelperLink, legCount == 0);
                    ViewUtils.setVisible(comboLegsButtonPanel, legCount != 0);
                    legCountText.setText(String.format(ResourceLookup.getString(R.string.LEG_COUNT), legCount));
                }
            });

            bottomSheet = BottomSheetBehavior.from(bottomSheetView);
            // The header height is known only after layout, so the peek height is set in a posted
            // runnable; the collapsed sheet then shows exactly the header.
            strategyBuilderHeader.post(new Runnable() {
                public void run() {
                    bottomSheet.setPeekHeight(strategyBuilderHeader.getHeight());
                }
            });
            strategyBuilderHeader.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // True means the sheet should open, because it is not expanded yet; opening it
                    // also turns builder mode on.
                    final boolean expanded = bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED;
                    if (expanded) {
                        updateWhenAllowed(true);
                    }
                    // Posted so it runs after the work queued above; the check skips setting a
                    // state when the sheet is already in the state the tap asked for.
                    mainLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (expanded == (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED)) {
                                bottomSheet.setState(expanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    });
                }
            });
            expandChevron1 = (ChevronView) findViewById(R.id.expand_chevron_1);
            expandChevron2 = (ChevronView) findViewById(R.id.expand_chevron_2);
            // The chevrons always point opposite ways: expanded turns the first down and the
            // second up, and every other state, including dragging and settling, uses the reverse.
            bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        expandChevron1.setDirection(ChevronDrawable.Direction.DOWN);
                        expandChevron2.setDirection(ChevronDrawable.Direction.UP);
                    } else {
                        expandChevron1.setDirection(ChevronDrawable.Direction.UP);
                        expandChevron2.setDirection(ChevronDrawable.Direction.DOWN);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }
            });

            comboOptionsButtonPanel = findViewById(R.id.combo_options_button_panel);
            comboLegsButtonPanel = findViewById(R.id.combo_legs_button_panel);
            addWatchlistButton = findViewById(R.id.add_watchlist_button);
            addWatchlistButton.setOnClickListener(addWatchlistListener);

            quoteDetailsButton = findViewById(R.id.quote_details_button);
            quoteDetailsButton.setOnClickListener(quoteDetailsListener);

            // A single-click tap submits the combo order; a multi-click tap turns builder mode on.
            orderStrategyHelper = new ComboActionButton((NewButton) findViewById(R.id.order_strategy_button));
            orderStrategyHelper.setSingleClickListener(orderStrategyListener);
            orderStrategyHelper.setMultiClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWhenAllowed(true);
                }
            });
            addWatchlistLegButton = findViewById(R.id.add_watchlist_leg_button);
            addWatchlistLegButton.setOnClickListener(addWatchlistLegListener);

            orderLegButton = findViewById(R.id.order_leg_button);
            orderLegButton.setOnClickListener(orderLegListener);
            editLegsButton = (Button) findViewById(R.id.edit_legs_button);
            editLegsButton.setOnClickListener(editLegsListener);

            strategyBuilderLegs = (TextView) findViewById(R.id.strategy_builder_legs);
            strategyBuilderSwitch = (SwitchCompat) findViewById(R.id.strategy_builder_switch);

            final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
            final View pricePanelView = appBarLayout.findViewById(R.id.pricePanel);
            pricePanel = new DetailHeaderHolder(appBarLayout, pricePanelView, presenter);

            // With saved state, builder and edit mode come back from the bundle; without it, only
            // the price header expansion saved in onPause is restored.
            if (savedInstanceState != null) {
                boolean strategyBuilder = savedInstanceState.getBoolean("combo_builder_mode", false);
                strategyBuilderSwitch.setChecked(strategyBuilder);
                if (strategyBuilder) {
                    // A builder helper exists after recreation only when builder mode was saved
                    // on. In that case edit mode is restored without expanding the sheet;
                    // otherwise edit mode is forced off.
                    comboBuilderHelper = new ComboBuilder(findViewById(R.id.bottom_sheet), addWatchlistLegButton,
                            orderLegButton, presenter);
                    strategyBuilderLegs.setVisibility(View.VISIBLE);
                    setEditMode(savedInstanceState.getBoolean("edit_mode", false), false);
                } else {
                    setEditMode(false, false);
                    strategyBuilderLegs.setVisibility(View.GONE);
                }
                // The combo options panel is shown only when legs are selected and builder mode is
                // off.
                ViewUtils.setVisible(comboOptionsButtonPanel, !presenter.getSelection().isEmpty() && !strategyBuilder);

                List<OptionChainSelectedLeg> selection = presenter.getSelection().getLegs();
                int selectionLength = selection.size();

                // These are the same three selection-driven updates as in onSelectionChanged, so a
                // recreated screen matches the restored selection; quote details need exactly one
                // leg.
                strategyBuilderHelperController.onSelectionCountChanged(selectionLength);
                quoteDetailsButton.setEnabled(selectionLength == 1);
                orderStrategyHelper.updateSelection(selection);
            } else {
                pricePanel.restoreState(ComponentLocator.getStorage().getLayout());
            }

            // Returning true consumes every touch, so the switch never toggles itself. On finger
            // lift, onDestroyLogic2 requests the mode opposite to the presenter's, and
            // updateWhenAllowed sets the checked state.
            strategyBuilderSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        onDestroyLogic2();
                    }
                    return true;
                }
            });


        } catch (Exception e) {
            LogUtils.logError("error in OptionChainActivity.onCreateGuarded() " + e, e);
        }
    }

    private boolean isAccountUnavailable() {
        Account account = TradingControl.getInstance().getAccount();
        // A missing account and a pending account both count as unavailable.
        return account == null || account.isPending();
    }

    /**
     * With expand true, the sheet opens only when entering edit mode; leaving edit mode never
     * changes the sheet. The button text always follows the mode, but the builder helper gets the
     * mode only when it exists.
     */
    private void setEditMode(boolean editMode, boolean expand) {
        this.editMode = editMode;
        if (comboBuilderHelper != null) {
            comboBuilderHelper.setEditMode(this.editMode);
        }
        editLegsButton.setText(this.editMode ? R.string.OK : R.string.EDIT);
        if (this.editMode && bottomSheet != null) {
            if (expand && bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    @Override
    protected void onResumeGuarded() {
        try {
            // Only the expanded directions are applied here; in other states the chevrons keep the
            // directions they already have.
            if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                expandChevron1.setDirection(ChevronDrawable.Direction.DOWN);
                expandChevron2.setDirection(ChevronDrawable.Direction.UP);
            }

            // The flag is set by handleActivityResult when the column set changed. The work is
            // posted to the decor view: it clears the flag first, resets the requests of every
            // page, then schedules a scroll update on the current page.
            if (needsRefresh) {
                getWindow().peekDecorView().post(new Runnable() {
                    public void run() {
                        needsRefresh = false;
                        for (OptionChainTableAdapter page : chainController.getAllPages()) {
                            page.resetRequests();
                        }
                        onAuthCancelled();
                    }
                });
            }
            chainController.syncTabSelection();
            super.onResumeGuarded();
        } catch (Exception e) {
            LogUtils.logError("error in OptionChainActivity.onResumeGuarded() " + e, e);
        }
    }

    /**
     * Posted to the decor view so the current page is looked up when the runnable runs; it does
     * nothing if there is no page.
     */
    public void onAuthCancelled() {
        getWindow().peekDecorView().post(new Runnable() {
            @Override
            public void run() {
                OptionChainTableAdapter page = getCurrentChainView();
                if (page != null) {
                    page.scheduleScrollUpdate();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touch events that reach the activity itself go to the swiper handling of the view
        // controller, and its result is returned.
        return chainController.onSwiperTouch(ev);
    }

    @Override
    protected void recycleRootIfNeeded() {
        // The controller is marked destroyed before the base class recycles the root.
        chainController.markDestroyed();
        super.recycleRootIfNeeded();
    }

    /**
     * Rebuilds all pages: old pages are removed, one layout with left, middle and right lists is
     * inflated for each OptionChainPage from the tracker, and each page gets its own table adapter
     * before it joins the swiper. Tabs are filled last from the four vectors.
     */
    public void populateChains(StringVector expiryList, StringVector expiryMonths, StringVector strikesList, StringVector strikeLabelList) {
        getSwiper().removeAllPages();
        for (OptionChainPage chainPage : getChainData().getPages()) {
            View chainContainer = getLayoutInflater().inflate(R.layout.option_chain_list, null);
            ListView leftList = (ListView) chainContainer.findViewById(R.id.left_list);
            ListView middleList = (ListView) chainContainer.findViewById(R.id.middle_list);
            ListView rightList = (ListView) chainContainer.findViewById(R.id.right_list);
            final OptionChainTableAdapter adapter = new OptionChainTableAdapter(chainHost, chainPage, leftList, middleList, rightList, getSwiper(), (SyncEventRelativeLayout) chainContainer);
            adapter.clearAdapters();
            getSwiper().addPage(chainContainer);
            // the lists take their adapters once the page is laid out
            chainContainer.post(new Runnable() {
                @Override
                public void run() {
                    adapter.ensureReady();
                }
            });
        }
        chainController.populateTabs(expiryList, expiryMonths, strikesList, strikeLabelList);
    }

    OptionChainPageTracker getChainData() {
        // Null when no presenter was created.
        return presenter == null ? null : presenter.getDisplayState();
    }


    public OptionChainController getPresenter() {
        return presenter;
    }

    public SwipePageFlipper getSwiper() {
        return chainController.getSwiper();
    }

    /**
     * sets the directed exchange spinner with the given labels
     *
     * @param exchangeList the list of the labels to assign to the exchange spinner
     */
    public void setDirectedExchangeSpinner(StringVector exchangeList) {
        chainController.setupExchangeSpinner((Spinner) findViewById(R.id.directed_exchange_spinner), this, exchangeList);
    }

    public OptionChainTableAdapter getCurrentChainView() {
        return chainController.getCurrentPage();
    }

    /**
     * changes the exchange for the contract details
     */
    public boolean changeExchange(String newExchange) {
        // The change is refused while the swiper animates or when the presenter rejects the
        // exchange. Only an accepted change clears tabs and pages through refreshPages.
        if (!getSwiper().isAnimating()) {
            if (presenter.setExchange(newExchange)) {
                refreshPages();
                return true;
            }
        } else {
            LogUtils.logFailure("Attempt to change exchange to '" + newExchange + "' while swiper in animation");
        }
        return false;
    }

    /**
     * Leaves the screen without tabs or pages, hides combo options and closes builder mode
     * directly, with no confirmation dialog even when legs are selected.
     */
    public void refreshPages() {
        chainController.clearTabs();
        getSwiper().removeAllPages();

        hideComboOptions();
        hideStrategyBuilder();
    }

    public boolean hasInlineErrors() {
        return chainController.isInlineErrors();
    }

    public StateListener getStateListener() {
        return chainController.getListener();
    }

    /**
     * Sets the expiry month to the passed in value
     *
     * @param exp the expiry month to set
     */
    public void setSelectedExpiry(String exp) {
        chainController.selectExpiry(exp);
    }

    protected void applyChainFilter(OptionChainPage chainPage, List<String> input) {
        // The page and the input strings go unchanged to the controller's leg details request.
        chainController.requestLegDetails(chainPage, input);
    }

    public boolean onSelectionChanged(
            final OptionChainLegData optionChainLegData,
            final Right right,
            final String exchange,
            boolean confirmOrder) {
        // submitOrder reports whether the detail panel needs an update. The selection-driven
        // widgets are refreshed regardless of that result.
        boolean updatePanel = chainController.submitOrder(optionChainLegData, right, exchange, confirmOrder);

        List<OptionChainSelectedLeg> selection = presenter.getSelection().getLegs();
        int selectionLength = selection.size();

        strategyBuilderHelperController.onSelectionCountChanged(selectionLength);
        quoteDetailsButton.setEnabled(selectionLength == 1);
        orderStrategyHelper.updateSelection(selection);

        return updatePanel;
    }

    public void showStrategyBuilder() {
        updateWhenAllowed(true);
    }

    public void showComboOptions() {
        comboOptionsButtonPanel.setVisibility(View.VISIBLE);
    }

    public void hideComboOptions() {
        comboOptionsButtonPanel.setVisibility(View.GONE);
    }

    public void closeStrategyBuilder() {
        // Closing goes through the same path as the switch, so selected legs still trigger the
        // confirmation dialog.
        updateWhenAllowed(false);
    }

    /**
     * Requests the mode opposite to the presenter's current builder mode; nothing happens without
     * a presenter.
     */
    protected void onDestroyLogic2() {
        if (presenter != null) {
            updateWhenAllowed(!presenter.isStrategyBuilder());
        }
    }

    /**
     * Does nothing when the requested mode equals the presenter's. Turning on checks the switch,
     * switches the controller, builds a new ComboBuilder over the bottom sheet and posts the
     * expand so it runs after the current layout work. Turning off with legs selected shows dialog
     * 117: OK and the dismiss action both run hideStrategyBuilder, and Cancel has no action of its
     * own.
     */
    private void updateWhenAllowed(final boolean combo) {
        if (combo != presenter.isStrategyBuilder()) {
            if (combo) {
                strategyBuilderSwitch.setChecked(true);
                chainController.setStrategyBuilderMode(true);
                comboBuilderHelper = new ComboBuilder(findViewById(R.id.bottom_sheet), addWatchlistLegButton,
                        orderLegButton, presenter);
                strategyBuilderLegs.setVisibility(View.VISIBLE);
                mainLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                });
            } else {
                if (!presenter.getSelection().isEmpty()) {
                    BackgroundActivityDialog dlg = new BackgroundActivityDialog(this, 117);
                    dlg.setTitle(R.string.CONFIRMATION);
                    dlg.setMessage(R.string.STRATEGY_BUILDER_OFF);
                    final Runnable positiveAction = new Runnable() {
                        @Override
                        public void run() {
                            hideStrategyBuilder();
                        }
                    };
                    dlg.setPositiveButton(ResourceLookup.getString(R.string.OK), positiveAction);
                    dlg.setNegativeButton(ResourceLookup.getString(R.string.CANCEL), null);
                    dlg.setDismissAction(positiveAction);
                    dlg.show();
                } else {
                    hideStrategyBuilder();
                }
            }
        }
    }

    /**
     * A collapsed sheet only needs the current page redrawn. Otherwise edit mode is left, the peek
     * height is reset to the header and the sheet collapses. The helper is hidden but kept; a
     * later start replaces it with a new one.
     */
    private void hideStrategyBuilder() {
        strategyBuilderSwitch.setChecked(false);
        chainController.setStrategyBuilderMode(false);
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            OptionChainTableAdapter page = getCurrentChainView();
            if (page != null) {
                page.notifyChange();
            }
        } else {
            setEditMode(false, true);
            bottomSheet.setPeekHeight(strategyBuilderHeader.getHeight());
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        if (comboBuilderHelper != null) {
            comboBuilderHelper.hide();
        }
        strategyBuilderLegs.setVisibility(View.GONE);
        mainLayout.requestLayout();
    }

    /**
     * The help text is recomputed from the selection size only when leaving compact mode.
     */
    public void setCompactMode(boolean compactMode) {
        chainController.notifyListener(compactMode);
        if (!compactMode) {
            List<OptionChainSelectedLeg> selection = presenter.getSelection().getLegs();
            int selectionLength = selection.size();
            strategyBuilderHelperController.onSelectionCountChanged(selectionLength);
        }
    }

    public void onRefreshRequested() {
        chainController.onRefreshRequested();
    }

    public void hideBuilderPanels() {
        // Wrapped in runOnUiThread so callers on other threads can hide the builder panels;
        // nothing happens without a builder helper.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (comboBuilderHelper != null) {
                    comboBuilderHelper.setPanelVisible(false);
                }
            }
        });
    }

    public StateListener detailPanel() {
        return pricePanel;
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionKey() {
        return AppRegistry.OptionChainKey;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_combo_builder;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs the controller knows are created there first; any other id falls back to the
        // base class.
        Dialog result = chainController.createDialog(id);
        if (result == null) {
            result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle data) {
        chainController.prepareDialog(id, dialog, data);
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected void onPause() {
        // The header expansion is stored here and read back in onCreateGuarded only when there is
        // no saved bundle.
        DetailHeaderHolder.ExpansionState expansionState = pricePanel.getState();
        ComponentLocator.getStorage().setLayout(expansionState);

        super.onPause();
    }

    @Override
    protected void onSaveState(Bundle canonical) {
        // These keys are the ones read in onCreateGuarded.
        canonical.putBoolean("combo_builder_mode", strategyBuilderSwitch.isChecked());
        canonical.putBoolean("edit_mode", editMode);
        super.onSaveState(canonical);
    }

    @Override
    protected boolean allowsMaxWidth() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In builder mode, back collapses an expanded sheet and consumes the key; in any other
            // case the base class handles it.
            if(presenter != null && presenter.isStrategyBuilder() && bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                handled = true;
            }
        }
        return handled || super.onKeyDown(keyCode, event);
    }

    public void clearSelection() {
        chainController.clearSelection();
    }

    public boolean isStrategyBuilderOn() {
        return presenter != null && presenter.isStrategyBuilder();
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 111, the layout's column ids are compared with the snapshot taken when the
        // editor opened; any difference marks pages for a reset on the next resume. Request 666 is
        // the chain settings screen started by openChainSettings; OK there clears the current
        // selection.
        if (resultCode == Activity.RESULT_OK && requestCode == 111) {
            ArrayList<Integer> columns = new ArrayList<>(BaseLayoutManager.getOptionChainLayout().getBondColumnIds());
            if (ColumnIds.collectionsDiffer(columnIds, columns)) {
                needsRefresh = true;
            }
        } else if (requestCode == 666 && resultCode == Activity.RESULT_OK) {
            presenter.clearCurrentSelection();
        }
    }

    /**
     * Read and cleared in onResumeGuarded.
     */
    private boolean needsRefresh = false;

    @Override
    protected void openQueryContract() {
        startActivity(OptionChainUtils.createSelectContractIntent(this));
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        // Chain settings items come first, followed by the Manage Columns item.
        List<PageConfigMenuItem<? extends Object>> list = new ArrayList<>();
        addSettingsActions(list);
        Runnable editColumns = new Runnable() {
            @Override
            public void run() {
                ColumnLayout columnLayout = BaseLayoutManager.getOptionChainLayout();

                // Taken before the editor starts, so the comparison in handleActivityResult sees
                // the ids from before editing.
                columnIds = columnLayout.getBondColumnIds();
                // Partitioned layouts open the web column chooser; others open the plain columns
                // editor.
                if (columnLayout.isPartitioned()) {
                    WebAppColumnsChooserActivity.start(OptionChainActivity.this, columnLayout);
                } else {
                    ColumnsEditorActivity.start(OptionChainActivity.this, columnLayout);
                }
            }
        };
        PageConfigMenuItem<String> item = new PageConfigMenuItem<>(ResourceLookup.getString(R.string.MANAGE_COLUMNS), PageConfigMenuItem.MenuItemType.ACTION, editColumns, null, "Columns");
        list.add(item);

        return list;
    }

    /**
     * Items are added only when the read-only state is enabled and settings exist. Each applied
     * filter becomes its own item labelled with its value. If none applied, one generic Settings
     * item opens the STRIKES section.
     */
    private void addSettingsActions(List<PageConfigMenuItem<? extends Object>> list) {
        if (TradingControl.getInstance().getReadOnlyState().isEnabled()) {
            PersistentSettings settings = UserPersistentStorage.getSettings();
            if (settings != null) {
                Map<String, String> globalSettings = settings.getAll();
                Map<String, String> currentPageSettings = settings.getUnderlyingChainSettings(getPresenter().getUnderlyingKey());

                boolean settingsApplied = false;
                // the display filter is only added when no time period filter was added
                if (addFilterAction("TIME_PERIOD", currentPageSettings, list)
                        || addFilterAction("DISPLAY", currentPageSettings, list)) {
                    settingsApplied = true;
                }

                // A strikes value matching a known option shows that option's description; any
                // other non-empty value is shown through the custom strikes format.
                String strikes = globalSettings.get("STRIKES");
                if (LogUtils.isNotEmpty(strikes)) {
                    ChainFilterOption option = ChainFilterOption.findOption("STRIKES", strikes);
                    if (addChainSettingsAction("STRIKES", list, option != null ? option.getDescription() : ResourceLookup.getFormattedString(R.string.STRIKES_CUSTOM, strikes))) {
                        settingsApplied = true;
                    }
                }

                // The standard deviation item also opens the STRIKES section of chain settings.
                String stdDev = globalSettings.get("STANDARD_DEVIATION");
                if (LogUtils.isNotEmpty(stdDev)) {
                    if (addChainSettingsAction("STRIKES", list, ResourceLookup.getFormattedString(R.string.STANDARD_DEVIATION_CUSTOM, stdDev))) {
                        settingsApplied = true;
                    }
                }

                // Trading class is checked on the page settings for this underlying, the same as
                // the time period and display filters.
                if (addFilterAction("TRADING_CLASS", currentPageSettings, list)) {
                    settingsApplied = true;
                }

                if (!settingsApplied) {
                    addChainSettingsAction("STRIKES", list, ResourceLookup.getString(R.string.SETTINGS));
                }
            }
        }
    }

    /**
     * Adds an item only when the page has a non-empty value for the key that matches a known
     * ChainFilterOption; otherwise it adds nothing and returns false.
     */
    private boolean addFilterAction(String key, Map<String, String> currentPageSettings, List<PageConfigMenuItem<? extends Object>> list) {
        String filterValue = currentPageSettings.get(key);
        if (LogUtils.isNotEmpty(filterValue)) {
            ChainFilterOption filterOption = ChainFilterOption.findOption(key, filterValue);
            if (filterOption != null) {
                return addChainSettingsAction(key, list, filterOption.getDescription());
            }
        }
        return false;
    }

    /**
     * Always adds one item and returns true, so callers can feed the result into settingsApplied.
     */
    private boolean addChainSettingsAction(final String settingKey, List<PageConfigMenuItem<? extends Object>> list, final String s) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                openChainSettings(settingKey);
            }
        };
        list.add(new PageConfigMenuItem<String>(s, PageConfigMenuItem.MenuItemType.ACTION, runnable, null, "ChainSettings"));
        return true;
    }

    public void openChainSettings(String settingKey) {
        // Request code 666 is the one handleActivityResult checks to clear the selection.
        startActivityForResult(chainSettingsIntent(settingKey), 666);
    }

    private Intent chainSettingsIntent(String key) {
        // The extras carry the underlying key and the section the settings screen should open.
        return new Intent(OptionChainActivity.this, ChainSettingsActivity.class)
                .putExtra("conidex", getPresenter().getUnderlyingKey())
                .putExtra("default_section", key);
    }

    /**
     * The extra keys match those onCreateGuarded reads, including the flag that becomes the inline
     * errors setting.
     */
    public static Intent createIntent(Context context, String conidEx, String symbol, String secType, boolean targetActivity) {
        Intent intent = new Intent();
        intent.putExtra("atws.activity.conidExchange", conidEx);
        intent.putExtra("atws.activity.symbol", symbol);
        intent.putExtra("atws.activity.secType", secType);
        intent.putExtra("atws.selectcontract.target.activity", targetActivity);
        intent.setClass(context, OptionChainActivity.class);
        return intent;
    }
}
