/*
 * Shows the future spreads available for one contract, lets the user switch exchange with a
 * spinner, and submits a chosen spread through the controller. On create, the activity reuses the
 * controller kept across recreation or makes a new one from the intent extras. On resume, it binds
 * that controller and turns its subscription on, so loaded spreads come back through
 * FutureSpreadListener into showContracts. Tapping a row stores its conid and label and opens
 * submit dialog 121. Its left or right choice calls submitSelection, which passes the conid and
 * side to m_ctrl.submit. Selection, scroll position and exchange are written to the saved bundle
 * and read back on recreation.
 */
package atws.activity.futurespread;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;
import app.ObjectVector;
import app.StringVector;

import atws.activity.base.AddToWatchListDialog;
import atws.activity.base.BaseActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.options.ContractSelection;
import atws.shared.app2.ComponentLocator;
import atws.shared.futurespread.FutureSpreadAdapter;
import atws.shared.futurespread.FutureSpreadSubmitDialog;
import atws.shared.futurespread.FutureSpreadSubmitListener;
import atws.shared.futurespread.ContractRow;
import atws.shared.futurespread.ListItem;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import app.quote.QuotePersistentItem;

import contract.ContractType;
import contract.SecType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Serves both as the adapter's row listener and as the submit dialog's listener. The view fields
 * are rebuilt in onCreateGuarded each time, while m_ctrl can be carried over from an earlier
 * instance.
 */
public class FutureSpreadActivity extends BaseActivity<FutureSpreadController> implements FutureSpreadAdapter.Listener, FutureSpreadSubmitListener {

    private RecyclerView m_recyclerView;
    private LinearLayoutManager m_layoutManager;
    private FutureSpreadAdapter m_adapter;
    /**
     * Conid of the row last tapped. It is null when nothing is picked and is cleared after every
     * submit or reset; submitSelection checks that it is not empty before submitting.
     */
    private String m_selectedContractId;
    /**
     * Label used as the submit dialog title: either the row's own title or its formatted date
     * range.
     */
    private String m_selectedContractDate;
    private FutureSpreadController m_ctrl;
    /**
     * Submit dialog built for id 121. It is set to null after a submit or reset, so the spinner
     * listener only cancels a dialog that is still pending.
     */
    private FutureSpreadSubmitDialog m_calendarDialog;
    private View m_loadingView;
    private Spinner m_exchange_spinner;
    private TextView m_symbolTextView;
    private TextView m_exchangeTextView;
    /**
     * Taken from the target-activity extra. It decides whether the watchlist dialog navigates to
     * quotes instead of only showing a toast.
     */
    private boolean m_isTargetActivity;

    /**
     * Builds a launch intent for a single exchange. onCreateGuarded prefers this exchange extra
     * over the list extra, so this path gives a one-item list and the spinner stays hidden.
     */
    public static Intent createIntent(Context ctx, String conId, String exchange, String symbol, boolean isTarget) {
        final Intent intent = new Intent();
        intent.putExtra("atws.activity.conidExchange", conId);
        intent.putExtra("atws.activity.exchange", exchange);
        intent.putExtra("atws.activity.symbol", symbol);
        intent.putExtra("atws.selectcontract.target.activity", isTarget);
        intent.setClass(ctx, FutureSpreadActivity.class);
        return intent;
    }


    /**
     * Carries the same extras as createIntent, except that the exchanges go under the list key and
     * the single-exchange key is left unset; that missing key is what makes onCreateGuarded read
     * the list.
     */
    public static Intent createIntentWithExchanges(Context ctx, String conId, ObjectVector exchanges, String symbol, boolean isTarget) {
        final Intent intent = new Intent();
        intent.putExtra("atws.activity.conidExchange", conId);
        final String[] exchangeList = new String[exchanges.size()];
        // toArray gives an Object array, so the elements are copied into a String array that
        // putExtra stores and getStringArray reads back.
        System.arraycopy(exchanges.toArray(), 0, exchangeList, 0, exchangeList.length);
        intent.putExtra("atws.activity.exchangelist", exchangeList);
        intent.putExtra("atws.activity.symbol", symbol);
        intent.putExtra("atws.selectcontract.target.activity", isTarget);
        intent.setClass(ctx, FutureSpreadActivity.class);
        return intent;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_future_spread;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected boolean allowsMaxWidth() {
        return false;
    }

    /**
     * The search button in the title bar opens a contract search filtered as in
     * openContractSearch.
     */
    @Override
    protected View.OnClickListener createSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContractSearch();
            }
        };
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.futures_combo_activity);

        // The toolbar's navigation button behaves like back: it reports RESULT_CANCELED to the
        // caller and closes.
        getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        m_symbolTextView = (TextView) findViewById(R.id.symbol);
        m_exchangeTextView = (TextView) findViewById(R.id.exchange);

        final Intent launchIntent = getIntent();
        final Bundle extras = launchIntent.getExtras();

        // Empty defaults are what reach the controller when the activity starts with no extras.
        String conidExchange = "";
        String exchange = "";
        String symbol = "";
        StringVector exchangeList = new StringVector();
        m_isTargetActivity = false;
        if (extras != null) {
            conidExchange = extras.getString("atws.activity.conidExchange");
            exchange = extras.getString("atws.activity.exchange");
            // A missing single exchange means the intent came from createIntentWithExchanges, so
            // the whole list is copied in its given order.
            if (exchange == null) {
                final String[] exchanges = extras.getStringArray("atws.activity.exchangelist");
                for (String s : exchanges) {
                    exchangeList.add(s);
                }
            } else {
                exchangeList.add(exchange);
            }

            symbol = extras.getString("atws.activity.symbol");
            m_isTargetActivity = extras.getBoolean("atws.selectcontract.target.activity");

            m_symbolTextView.setText(symbol);
            ViewUtils.setViewTag(m_symbolTextView, symbol, "SYMBOL");
        }


        // The first listed exchange is the default, but an exchange saved before recreation takes
        // its place so the user's spinner choice is kept.
        String initialExchange;
        initialExchange = exchangeList.getString(0);
        String savedExchange;
        if (savedInstanceState != null && (savedExchange = savedInstanceState.getString("selectedexchange")) != null) {
            initialExchange = savedExchange;
        }

        // The loading sign stays visible until spreads are restored below or arrive through
        // showContracts.
        this.m_loadingView = findViewById(R.id.loadingSign);
        this.m_loadingView.setVisibility(View.VISIBLE);
        if (getWindowComponent() != null && savedInstanceState != null) {
            // the saved instance state is not null which indicated the activity is recreated.
            m_ctrl = getWindowComponent();
        } else {
            // A new controller starts from the intent values and the initial exchange, with null
            // passed as the security type.
            m_ctrl = new FutureSpreadController(getActivityState(), conidExchange, initialExchange, symbol, null, m_isTargetActivity);
        }

        // The label reads the exchange from the controller rather than from initialExchange, so a
        // reused controller's current exchange is what is shown.
        m_exchangeTextView.setText(m_ctrl.getExchange());
        ViewUtils.setViewTag(m_exchangeTextView, m_ctrl.getExchange(), "EXCHANGE");
        m_recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        m_layoutManager = new LinearLayoutManager(this);
        m_recyclerView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        m_recyclerView.setLayoutManager(m_layoutManager);
        // Change animations are turned off so that rows updated in place are redrawn without
        // animating.
        final RecyclerView.ItemAnimator itemAnimator = m_recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // Applies only on recreation with spreads already loaded: the list is rebuilt at once from
        // the controller, and the adapter state, scroll position and pending selection come back
        // from the bundle. Otherwise the list waits for showContracts.
        if (savedInstanceState != null && m_ctrl.getContractList() != null) {
            m_loadingView.setVisibility(View.GONE);
            m_adapter = new FutureSpreadAdapter(m_ctrl.getContractList(), this, savedInstanceState);
            m_recyclerView.setAdapter(m_adapter);
            m_layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable("frontstate"));
            m_selectedContractId = savedInstanceState.getString("selectedcontractid");
            m_selectedContractDate = savedInstanceState.getString("selectedcontractdate");
        }

        // The spinner is set up only after m_ctrl exists, because setupExchangeSpinner preselects
        // the entry equal to m_ctrl.getExchange().
        Spinner exchangeSpinner = (Spinner) findViewById(R.id.header_to_right_of_label);
        setupExchangeSpinner(exchangeSpinner, this, exchangeList);
        ViewUtils.setViewTag(exchangeSpinner, null, "CONFIG_BTN");
    }

    @Override
    protected void onSaveState(final Bundle inState) {
        if (m_adapter != null) {
            m_adapter.saveState(inState);
        }
        if (m_layoutManager != null) {
            inState.putParcelable("frontstate", m_layoutManager.onSaveInstanceState());
        }
        inState.putString("selectedcontractid", m_selectedContractId);
        inState.putString("selectedcontractdate", m_selectedContractDate);
        inState.putString("selectedexchange", m_ctrl.getExchange());
    }

    @Override
    public void onContractSelected(ContractRow selectedContract) {
        m_selectedContractId = selectedContract.getConid();
        String selectedContractDate;
        // Without a title, a label is built from the two dates, e.g. "Mar 15 2024 - Jun 14 2024".
        if (LogUtils.isEmptyText(selectedContract.getTitle())) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());
            selectedContractDate = dateFormat.format(selectedContract.getStartDate()) + " - " + dateFormat.format(selectedContract.getEndDate());
        } else {
            selectedContractDate = selectedContract.getTitle();
        }
        m_selectedContractDate = selectedContractDate;
        // showDialog reuses a dialog once it has been created, so onPrepareDialog updates the
        // title for each new selection.
        showDialog(121);
    }

    @Override
    public void onScrollRequested(int position) {
        // Scrolls only when the requested row is at or past the last fully visible row. For
        // example, with rows 0-5 fully visible, a request for row 7 scrolls and a request for row
        // 3 does nothing.
        if (m_layoutManager.findLastCompletelyVisibleItemPosition() <= position) {
            m_layoutManager.scrollToPosition(position);
        }
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.FutureSpreadKey;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 121 builds the submit dialog with this activity as its listener and keeps it in
        // m_calendarDialog; id 127 builds the watchlist dialog; any other id gives null.
        Dialog toReturn = null;
        if (id == 121) {
            m_calendarDialog = new FutureSpreadSubmitDialog(this, this, m_selectedContractDate, ViewUtils.getDefaultSettings());
            m_calendarDialog.setOwnerActivity(this);
            toReturn = m_calendarDialog;
        } else if (id == 127) {
            toReturn = createExchangeDialog();
        }
        return toReturn;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing, so the reused submit dialog gets the current label and the
        // watchlist dialog gets the contracts stored by showExchangeChoices.
        if (id == 121) {
            FutureSpreadSubmitDialog dialog2 = (FutureSpreadSubmitDialog) dialog;
            dialog2.setSubmitTitle(m_selectedContractDate);
        } else if (id == 127) {
            ((AddToWatchListDialog) dialog).setPages(m_ctrl.getContracts());
        }
    }

    public void showContracts(List<ListItem> spreadswapcontracts) {
        // Called through FutureSpreadListener when spreads load. A new adapter replaces any
        // earlier one, which also drops its row selection.
        m_loadingView.setVisibility(View.GONE);
        m_adapter = new FutureSpreadAdapter(spreadswapcontracts, this, null);
        m_recyclerView.setAdapter(m_adapter);
    }

    @Override
    public void resumeDelegate() {
        // Binds this instance to the controller so that its updates reach this activity, then
        // turns the subscription on; onPause turns it off again.
        super.resumeDelegate();
        m_ctrl.bindActivity(this);
        m_ctrl.setSubscribed(true);
    }

    @Override
    public void onPause() {
        // m_ctrl is set only inside onCreateGuarded, hence the null check.
        if (m_ctrl != null) {
            m_ctrl.setSubscribed(false);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }

    public void showExchangeChoices(List<QuotePersistentItem> contracts) {
        // The contracts are stored on the controller first, because onPrepareDialog for dialog 127
        // reads them from there.
        m_ctrl.setContracts(contracts);
        showDialog(127);
    }

    private Dialog createExchangeDialog() {
        // Overrides how the watchlist dialog reports its result. When launched as the target
        // activity, the action message leads on to quotes; otherwise both kinds of message show as
        // a long toast.
        Dialog toReturn = new AddToWatchListDialog(this) {
            @Override
            protected void showMessageWithAction(String msg, String okButtonTag, int delayTimeinMiilis) {
                if (m_isTargetActivity) {
                    navigateToQuotes(okButtonTag, delayTimeinMiilis);
                } else {
                    Toast.makeText(FutureSpreadActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void showMessage(String msg) {
                Toast.makeText(FutureSpreadActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        };
        return toReturn;

    }


    /**
     * Opens the contract details screen class chosen by the screen router, passing the selection
     * and the transparent flag.
     */
    public void openContractDetails(final ContractSelection contractSelection) {
        Intent intent = new Intent(this, ComponentLocator.getScreenRouter().getContractDetailsClass());
        intent.putExtra("atws.contractdetails.data", contractSelection);
        intent.putExtra("atws.activity.transparent", true);
        startActivity(intent);
    }

    @Override
    public void onRightSideSelected() {
        submitSelection(true);
    }


    @Override
    public void onLeftSideSelected() {
        submitSelection(false);
    }

    private void openContractSearch() {
        Intent intent = new Intent(this, QueryContractActivity.class);
        final List<SecType> types = SecType.getAllTypes();
        // every type except BAG
        String[] secTypeFilter = new String[types.size() - 1];
        int index = 0;
        for (int i = 0; i < types.size(); i++) {
            SecType type = types.get(i);
            if (type != SecType.BAG) {
                secTypeFilter[index] = type.toString();
                index++;
            }
        }
        intent.putExtra("atws.form.selectcontract.secTypeFilter", secTypeFilter);
        // Only the secondary filter is limited to stock, and company search is limited to futures.
        String[] secTypeFilterSecondary = {ContractType.STOCK.toString()};
        intent.putExtra("atws.form.selectcontract.secTypeFilterSecondary", secTypeFilterSecondary);
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", SecType.FUTURE.toString());
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
        startActivity(intent);
    }

    public void resetSelection() {
        // Clears the pending pick and the adapter's highlight, then redraws every row. The spinner
        // listener calls this after cancelling the submit dialog.
        m_calendarDialog = null;
        m_selectedContractId = null;
        m_selectedContractDate = null;
        m_adapter.clearSelection();
        m_adapter.notifyDataSetChanged();
        m_recyclerView.invalidate();
    }

    private void submitSelection(boolean isRightSide) {
        // Closes the dialog and clears the highlight first, then submits only if a conid is held
        // and otherwise shows the select prompt. The pick is cleared in every case, so each
        // selection submits at most once.
        if (m_calendarDialog != null) {
            m_calendarDialog.cancel();
        }
        m_calendarDialog = null;
        m_adapter.clearSelection();
        if (m_ctrl != null) {
            if (LogUtils.isNotEmpty(m_selectedContractId)) {
                m_ctrl.submit(m_selectedContractId, isRightSide);
            } else {
                Toast.makeText(this, R.string.FUTURESCOMBO_SELECT, Toast.LENGTH_LONG).show();
            }
        }
        m_selectedContractId = null;
        m_selectedContractDate = null;
    }

    private void setupExchangeSpinner(Spinner spinner, Context ctx, StringVector exchangeList) {
        // With two or more exchanges, the spinner lists them, preselects the one matching the
        // controller and listens for changes. With fewer, it is hidden and the exchange label
        // alone shows the exchange.
        List<String> exchanges = Arrays.asList(exchangeList.toStringArray());
        m_exchange_spinner = spinner;
        // Saving is turned off so that the spinner's own restored state does not override the
        // selection taken from the controller.
        m_exchange_spinner.setSaveEnabled(false);
        if (exchanges.size() >= 2) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ctx, R.layout.combo_exch_select_spinner_item, exchanges);
            dataAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            m_exchange_spinner.setAdapter(dataAdapter);

            // If no entry matches the controller's exchange, the spinner stays on its first item.
            // The selection is made before the listener is attached.
            for (int i = 0; i < exchanges.size(); i++) {
                if (exchanges.get(i).equals(m_ctrl.getExchange())) {
                    m_exchange_spinner.setSelection(i);
                    break;
                }
            }
            m_exchange_spinner.setVisibility(View.VISIBLE);
            m_exchange_spinner.setOnItemSelectedListener(itemSelectedListener);
        } else {
            m_exchange_spinner.setVisibility(View.GONE);
        }
    }

    private final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String newSelection = (String) m_exchange_spinner.getSelectedItem();
            // Reacts only when the pick differs from the controller's exchange, so a selection
            // event for the current value, such as the preselected item, does nothing.
            if (!newSelection.equals(m_ctrl.getExchange())) {
                // A pending submit is dropped so that a conid from the old exchange's list cannot
                // be submitted.
                if (m_calendarDialog != null) {
                    m_calendarDialog.cancel();
                    resetSelection();
                }
                // The list is emptied and the loading sign shown until showContracts runs again
                // for the new exchange.
                m_recyclerView.setAdapter(null);
                m_loadingView.setVisibility(View.VISIBLE);
                m_exchangeTextView.setText(newSelection);
                m_ctrl.setExchange(newSelection);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * These take a View so they can act as click handlers; each shows the front or back date tip
     * below the tapped view.
     */
    public void frontDateTapped(View v) {
        showDateTip(v, true);
    }

    public void backDateTapped(View v) {
        showDateTip(v, false);
    }

    public void showDateTip(View v, boolean isFront) {
        String msg;
        if (isFront) {
            msg = ResourceLookup.getString(R.string.FRONT_DATE);
        } else {
            msg = ResourceLookup.getString(R.string.BACK_DATE);
        }
        // x is the view's horizontal centre, and y is its top plus twice its height plus the
        // toolbar height. For example, top 100, height 40 and toolbar 56 give y = 100 + 80 + 56 =
        // 236, measured from the top-left.
        int x = v.getLeft() + v.getWidth() / 2;
        int y = v.getTop() + (v.getHeight() * 2) + getToolbar().getHeight();
        Toast t = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
        t.show();
    }
}
