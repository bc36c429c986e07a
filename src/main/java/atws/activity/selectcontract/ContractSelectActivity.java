/*
 * Lets the user narrow a contract choice through a column of spinner rows (exchange, month,
 * put/call, strike, listing exchange, trading class, dividend protection, multiplier, issuer and
 * one row per bond filter column), all backed by the OptionChainState that getModel fetches from
 * the presenter. onCreateContent builds the rows and the contract list once from the launch
 * extras, and resumeDelegate attaches the change listeners to the fixed selector rows. Spinner
 * changes write into the model and call loadQuotes, loadContracts or resetSelection. refreshViews
 * copies the model back into the rows and submits a contract request once every field is known;
 * scheduleRefresh posts it to the UI thread. Picks in the contract list go through saveSelections,
 * which commits either the live model or a copy of it for quick adds.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.LogUtils;
import app.ObjectVector;

import atws.app.R;
import atws.shared.activity.options.AbstractQuoteCache;
import atws.shared.activity.options.OptionChainState;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import contract.BondFilteringCommand;
import contract.ContractController;
import contract.ContractRequest2;
import contract.SecType;
import contract.TypeGroupSection;

import org.json.JSONObject;

import app.store.ListItem;

/**
 * The trading class, dividend protection, multiplier and listing exchange rows are built from
 * EMPTY_OPTIONS, and refreshViews uses them without null checks. The exchange, month, put/call,
 * strike and issuer rows are built only when the model has data for them, so these fields may stay
 * null and every use of them is guarded.
 */
public class ContractSelectActivity extends SelectContractBaseActivity {

    /**
     * Both callbacks receive the spinner's item. updateOptions calls onValueSet when it had to
     * pick a fallback value on its own. A user pick calls onValueChanged, and only when the picked
     * item's text differs from the last reported value. onValueSet never loads anything, while the
     * onValueChanged implementations do.
     */
    private interface ChangeListener {

        /**
         * This is the default listener of every SelectorSpinner. Rows built with it drop their
         * callbacks until setupChangeListeners installs a real listener.
         */
        ChangeListener NO_OP = new ChangeListener() {
            @Override
            public void onValueSet(Object obj) {
            }

            @Override
            public void onValueChanged(Object obj) {
            }
        };

        void onValueSet(Object obj);

        void onValueChanged(Object obj);
    }

    /**
     * This is a placeholder list for rows whose real values arrive later through updateOptions or
     * setItems. Its two blank entries give createSpinnerRow a non-empty list, so the row is built
     * rather than left hidden.
     */
    private static final TypeGroupSection.ValueGroup<String> EMPTY_OPTIONS = new TypeGroupSection.ValueGroup<String>(new ArrayList(Arrays.asList("", "")));
    private RecyclerView contractList;
    private ContractSelectActivity.SelectorSpinner<String> listingExchangeSpinner;
    private ContractSelectActivity.SelectorSpinner<String> exchangeSpinner;
    private ContractSelectActivity.SelectorSpinner<String> monthSpinner;
    private ContractSelectActivity.SelectorSpinner<ListItem> putCallSpinner;
    private ContractSelectActivity.SelectorSpinner<String> strikeSpinner;
    private TextView multiplierLabel;
    private ContractSelectActivity.SelectorSpinner<String> divProtectSpinner;
    private ContractSelectActivity.SelectorSpinner<String> tradingClassSpinner;
    private ContractSelectActivity.SelectorSpinner<String> multiplierSpinner;
    private ContractSelectActivity.SelectorSpinner<BondFilteringCommand.FilterValue<String>> issuerSpinner;
    /**
     * Maps a filter group's column id to its spinner row. refreshViews adds rows as new groups
     * appear and never removes them; rows for missing groups are only hidden. Because this is a
     * Hashtable, a null column id would throw on get or put.
     */
    private final Map<String, ContractSelectActivity.SelectorSpinner<BondFilteringCommand.FilterValue<String>>> bondColumnSpinners = new Hashtable();
    private ContractListAdapter contractAdapter;
    private View nonTradableSwitchRow;
    private View applyFiltersSwitchRow;
    /**
     * Read from the launch intent. The list's onRefresh callback passes it to saveSelections, so a
     * refresh commits to a copy of the model rather than to the model itself.
     */
    private boolean quickAddToWatchlist;
    /**
     * Attached to divProtectSpinner, this listener writes the model's trading class.
     * onValueChanged compares the new value with the current trading class, so picking the entry
     * already in force triggers no quote reload.
     */
    private final ContractSelectActivity.ChangeListener divProtectListener = new ContractSelectActivity.ChangeListener() {
        @Override
        public void onValueSet(Object obj) {
            OptionChainState model = ContractSelectActivity.this.getModel();

            // The quote cache is emptied before the new value is stored, so the loadQuotes that
            // onValueChanged issues next starts from nothing cached.
            model.clearQuoteCache();
            model.setTradingClass(obj.toString());
        }

        @Override
        public void onValueChanged(Object obj) {
            if (!LogUtils.areEqual(obj, ContractSelectActivity.this.getModel().getTradingClass())) {
                onValueSet(obj);
                ContractSelectActivity.this.getModel().loadQuotes();
            }

        }
    };
    /**
     * Attached to tradingClassSpinner, this listener clears the model's trading class list and
     * writes the multiplier. It reloads quotes only when the value actually differs from the
     * model's multiplier.
     */
    private final ContractSelectActivity.ChangeListener tradingClassListener = new ContractSelectActivity.ChangeListener() {

        @Override
        public void onValueSet(Object obj) {
            OptionChainState model = ContractSelectActivity.this.getModel();
            model.clearTradingClasses();

            model.setMultiplier(obj.toString());
        }

        @Override
        public void onValueChanged(Object obj) {
            if (!LogUtils.areEqual(obj, ContractSelectActivity.this.getModel().getMultiplier())) {
                onValueSet(obj);
                ContractSelectActivity.this.getModel().loadQuotes();
            }

        }
    };
    /**
     * Attached to multiplierSpinner, this listener clears the model's strikes and writes the
     * dividend protection value. It reloads quotes only when that value changes.
     */
    private final ContractSelectActivity.ChangeListener multiplierListener = new ContractSelectActivity.ChangeListener() {
        @Override
        public void onValueSet(Object obj) {
            OptionChainState model = ContractSelectActivity.this.getModel();
            model.clearStrikes();

            model.setDividendProtection(obj.toString());
        }

        @Override
        public void onValueChanged(Object obj) {
            if (!LogUtils.areEqual(obj, ContractSelectActivity.this.getModel().getDividendProtection())) {
                onValueSet(obj);
                ContractSelectActivity.this.getModel().loadQuotes();
            }

        }
    };

    /**
     * Stores the chosen issuer filter value as the model's selected expiry. A real change reloads
     * contracts rather than quotes, and refreshViews rebuilds the bond column rows from the groups
     * that load returns.
     */
    private final ContractSelectActivity.ChangeListener issuerListener = new ContractSelectActivity.ChangeListener() {
        @Override
        public void onValueSet(Object obj) {
            getModel().setSelectedExpiry((BondFilteringCommand.FilterValue<String>) obj);
        }

        @Override
        public void onValueChanged(Object obj) {
            if (!LogUtils.areEqual(obj, getModel().getSelectedExpiry())) {
                onValueSet(obj);
                getModel().loadContracts();
            }
        }
    };

    /**
     * Both callbacks just rebuild the filters. pushFilters already skips the reload when the JSON
     * it builds matches the model's, so no equality check is needed here.
     */
    private final ContractSelectActivity.ChangeListener bondColumnListener = new ContractSelectActivity.ChangeListener() {
        @Override
        public void onValueSet(Object obj) {
            pushFilters();
        }

        @Override
        public void onValueChanged(Object obj) {
            onValueSet(obj);
        }
    };

    // Rebuilds the bond filter JSON from the column spinners and reloads quotes when it changed.
    private void pushFilters() {
        List<BondFilteringCommand.FilterValue<String>> selectedValues = new ArrayList<BondFilteringCommand.FilterValue<String>>();
        OptionChainState model = getModel();
        // Walks a copy of the model's filter groups. Groups whose row does not exist yet, or whose
        // spinner shows nothing, add no value to the filter.
        List<BondFilteringCommand.FilterGroup> contracts = new ArrayList<BondFilteringCommand.FilterGroup>(model.getContracts());
        for (BondFilteringCommand.FilterGroup filterGroup : contracts) {
            String columnId = filterGroup.getColumnId();
            BondFilteringCommand.FilterValue<String> filterValue = null;
            ContractSelectActivity.SelectorSpinner<BondFilteringCommand.FilterValue<String>> foundSpinner = bondColumnSpinners.get(columnId);
            if (foundSpinner != null) {
                filterValue = foundSpinner.getSelectedValue();
            }

            if (filterValue != null) {
                selectedValues.add(filterValue);
            }
        }
        // The snapshot flag is sent only when the model is complete, and the column values only
        // when the apply-filters switch (isAllStrikes) is on. For example, with complete false,
        // allStrikes true and two columns chosen, the call is createFilterJson(null, [v1, v2]).
        JSONObject filterJson = BondFilteringCommand.createFilterJson(model.isComplete() ? Boolean.valueOf(model.isSnapshot()) : null,
                model.isAllStrikes() ? selectedValues : null);
        JSONObject json = model.getJsonData();
        // The old and new JSON are compared as text, so a rebuilt but identical filter does not
        // trigger another loadQuotes.
        if (!LogUtils.areEqual(filterJson != null ? filterJson.toString() : null, json != null ? json.toString() : null)) {
            model.setJsonData(filterJson);
            model.loadQuotes();
        }
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    /**
     * This fetches the chain state from the presenter on every call instead of keeping a
     * reference.
     */
    private OptionChainState getModel() {
        return getPresenter().getChainState();
    }

    /** The arguments the screen was started with; null when it was started with none. */
    private Bundle getSelectArgs() {
        return getIntent().getExtras();
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.contract_select);
        getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without launch extras, the screen closes with RESULT_CANCELED before any row, adapter or
        // list is created. This is why later methods null-check contractAdapter and contractList.
        if (getSelectArgs() == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            getDefaultState();

            updateHeader();
            final OptionChainState state = getModel();
            // Selecting and deselecting both store the item as the model's selection. Selecting
            // saves to the live model, while deselecting saves with quickAdd true, which commits a
            // copy. Items without a quote are ignored.
            contractAdapter = new ContractListAdapter(this, new ContractListAdapter.SelectionListener() {
                @Override
                public void onSelected(AbstractQuoteCache.QuoteLabel item) {
                    if (item != null && item.getQuote() != null) {
                        state.setSelected(item);
                        saveSelections(false);
                    }

                }

                @Override
                public void onDeselected(AbstractQuoteCache.QuoteLabel item) {
                    if (item != null && item.getQuote() != null) {
                        state.setSelected(item);
                        saveSelections(true);
                    }

                }

                @Override
                public void onRefresh() {
                    saveSelections(quickAddToWatchlist);
                }

            }, state.getDisplayRows(), state.isBondType());

            // Every row below is appended to this container, so the order of the createSpinnerRow
            // calls fixes the order of the rows on screen.
            ViewGroup container = contractAdapter.getContainer();
            if (state.hasExchanges()) {
                ContractController.ContractInfo contractInfo = state.getContractInfo();
                TypeGroupSection.ValueGroup<String> exchanges = contractInfo.getExchanges();
                // The exchange row starts on the contract info's default exchange.
                exchangeSpinner = (new SpinnerRowFactory<String>()).createSpinnerRow(ResourceLookup.getString(R.string.EXCHANGE), "EXCHANGE", new TypeGroupSection.ValueGroup<String>(exchanges.getValues()), exchanges.getDefaultValue(), ContractSelectActivity.ChangeListener.NO_OP, this, container);
            }

            ContractController.ContractInfo contractInfo = state.getContractInfo();
            // When there is no expiry list but the contract allows a wildcard expiry, the model's
            // default expiry becomes "*". saveSelections also saves the expiry in the wildcard
            // case, so this value is what gets saved.
            if (state.hasExpiries()) {
                ObjectVector expiries = contractInfo.getExpiries();
                monthSpinner = (new SpinnerRowFactory<String>()).createSpinnerRow(ResourceLookup.getString(R.string.CONTRACT_MONTH), "CONTRACT_MONTH", new TypeGroupSection.ValueGroup<String>(expiries), null, ContractSelectActivity.ChangeListener.NO_OP, this, container);
            } else if (contractInfo.isWildcardExpiry()) {
                state.setDefaultExpiry("*");
            }
            if (state.hasPutCall()) {
                // Put/call offers OptionChainState.rightChoices. Strike starts with placeholder
                // entries and gets its real values from refreshViews.
                putCallSpinner = (new SpinnerRowFactory<ListItem>()).createSpinnerRow(ResourceLookup.getString(R.string.PUT_CALL), "PUT_CALL", new TypeGroupSection.ValueGroup<ListItem>(new ObjectVector(OptionChainState.rightChoices)), null, ContractSelectActivity.ChangeListener.NO_OP, this, container);
                strikeSpinner = (new SpinnerRowFactory<String>()).createSpinnerRow(ResourceLookup.getString(R.string.STRIKE), "STRIKE", ContractSelectActivity.EMPTY_OPTIONS, null, ContractSelectActivity.ChangeListener.NO_OP, this, container);

            }
            // The trading class, dividend protection and multiplier rows get their listeners here.
            // setupChangeListeners replaces only the listing exchange's NO_OP, together with the
            // listeners of the other optional rows.
            listingExchangeSpinner = (new SpinnerRowFactory<String>()).createSpinnerRow(ResourceLookup.getString(R.string.LISTING_EXCHANGE), "LISTING_EXCHANGE", ContractSelectActivity.EMPTY_OPTIONS, null, ContractSelectActivity.ChangeListener.NO_OP, this, container);
            tradingClassSpinner = (new SpinnerRowFactory<String>()).createSpinnerRow(ResourceLookup.getString(R.string.TRADING_CLASS), "TRADING_CLASS", ContractSelectActivity.EMPTY_OPTIONS, null, tradingClassListener, this, container);
            divProtectSpinner = (new SpinnerRowFactory<String>()).createSpinnerRow(ResourceLookup.getString(R.string.DVD_PROTECT), "DIV_PROTECT", ContractSelectActivity.EMPTY_OPTIONS, null, divProtectListener, this, container);
            multiplierSpinner = (new SpinnerRowFactory<String>()).createSpinnerRow(ResourceLookup.getString(R.string.MULTIPLIER), "MULTIPLIER", ContractSelectActivity.EMPTY_OPTIONS, null, multiplierListener, this, container);
            if (state.isBondType()) {
                TypeGroupSection.ValueGroup<BondFilteringCommand.FilterValue<String>> bondExpiries = state.getExpiryList();
                List<BondFilteringCommand.FilterValue<String>> values = bondExpiries.getValues();
                // The issuer row is built only when there are at least two issuer values. With one
                // value or none, issuerSpinner stays null.
                if (!LogUtils.isEmptyList(values) && values.size() > 1) {
                    issuerSpinner = (new SpinnerRowFactory<BondFilteringCommand.FilterValue<String>>()).createSpinnerRow(ResourceLookup.getString(R.string.ISSUER), "ISSUER", bondExpiries, bondExpiries.getDefaultValue(), issuerListener, this, container);
                }
            }

            contractList = (RecyclerView) findViewById(R.id.contractListView);
            multiplierLabel = (TextView) findViewById(R.id.formattedMultiplier);
            // The flag is read before bindContractList so it is in place when the list is first
            // refreshed and synced.
            quickAddToWatchlist = getIntent().getBooleanExtra("atws.selectcontract.quick_add_to_watchlist", false);
            bindContractList();

        }
    }

    @Override
    protected void resumeDelegate() {
        // The presenter is marked as loading before the listeners are attached and before the base
        // resume runs.
        getPresenter().setLoading(true);
        // Listeners are attached on each resume, after the spinners exist. Selections made while
        // onCreateContent builds the rows therefore never reach the model.
        setupChangeListeners();
        super.resumeDelegate();
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Dialog id 127 is both built (in onCreateDialog) and filled here by the presenter, so the
        // two methods must use the same id.
        if (id == 127) {
            getPresenter().populateDialog(dialog);
        } else {
            super.onPrepareDialog(id, dialog, args);
        }

    }

    /**
     * Pulls the model into the views in a fixed order: the fixed selectors, then the three
     * dependent rows, the strike, the bond filter rows, and finally either a contract request or
     * the listing choices. Besides reading, it can change the model through setDefaultContract,
     * loadContracts, submitRequest and loadQuotes.
     */
    private void refreshViews() {
        boolean resetSelection = false;
        OptionChainState state = getModel();
        if (exchangeSpinner != null) {
            // The exchange row displays the model's symbol, the same field its listener writes
            // through setDefaultSymbol.
            exchangeSpinner.selectValue(state.getSymbol());
        }

        if (monthSpinner != null) {
            monthSpinner.selectValue(state.getExpiry());
        }

        if (putCallSpinner != null) {
            // A right of "Call" selects rightChoices[0]; any other value, null included, selects
            // rightChoices[1].
            putCallSpinner.selectValue(LogUtils.areEqual(state.getRight(), "Call") ? OptionChainState.rightChoices[0] : OptionChainState.rightChoices[1]);
        }

        // updateOptions returns true when the row could not keep its selection and chose a
        // fallback value through onValueSet, which does not reload. The flag collects these
        // results so a single loadQuotes runs at the end. The pairings mirror the listeners: the
        // dividend protection row lists expiries and holds the trading class, the multiplier row
        // lists trading classes and holds dividend protection, and the trading class row lists
        // strikes and holds the multiplier.
        resetSelection = divProtectSpinner.updateOptions(state.getExpiries(), state.getTradingClass()) ? true : resetSelection;
        resetSelection = multiplierSpinner.updateOptions(state.getTradingClasses(), state.getDividendProtection()) ? true : resetSelection;
        resetSelection = tradingClassSpinner.updateOptions(state.getStrikes(), state.getMultiplier()) ? true : resetSelection;

        if (strikeSpinner != null) {
            // While strikes load, the row is emptied and disabled. Once strikes exist but none is
            // chosen, the row stays disabled and setDefaultContract is asked for the symbol and
            // expiry. Otherwise the row is refilled from getQuotes and enabled only when a strike
            // is set.
            if (!state.isLoadingStrikes()) {
                String strike = state.getStrike();
                if (strike == null && !state.isStrikesEmpty()) {
                    strikeSpinner.setEnabled(false);
                    state.setDefaultContract(state.getSymbol(), state.getExpiry());
                } else {
                    strikeSpinner.setItems(state.getQuotes());
                    strikeSpinner.selectValue(strike);
                    strikeSpinner.refresh();
                    strikeSpinner.setEnabled(strike != null);
                }
            } else {
                strikeSpinner.setItems((List<String>) null);
                strikeSpinner.refresh();
                strikeSpinner.setEnabled(false);
            }
        }

        // This JSON is read once and serves both as the default for each bond row and as the
        // filter attached to the request below.
        final JSONObject json = state.getJsonData();

        if (state.isBondType()) {
            // Until bond data has loaded, this pass only requests contracts; the bond rows are
            // built on a later refresh.
            if (!state.isDataLoaded()) {
                state.loadContracts();
            } else {
                if (issuerSpinner != null) {
                    issuerSpinner.updateOptions(state.getExpiryList(), state.getSelectedExpiry());
                }
                // When the model has no issuer chosen yet, it takes whatever the issuer row
                // currently shows.
                if (state.getSelectedExpiry() == null) {
                    state.setSelectedExpiry(issuerSpinner.getSelectedValue());
                }
                // update bond spinner layout
                List<BondFilteringCommand.FilterGroup> groups = new ArrayList<BondFilteringCommand.FilterGroup>(state.getContracts());
                for (BondFilteringCommand.FilterGroup group : groups) {
                    String columnId = group.getColumnId();
                    List<BondFilteringCommand.FilterValue<String>> values = group.getValues();
                    // Each row's default is looked up in the current filter JSON, so a rebuilt row
                    // keeps the value already pushed. Existing rows are updated, and new rows are
                    // appended to the container tagged "BOND_COL_" plus the column id.
                    BondFilteringCommand.FilterValue<String> defaultValue = BondFilteringCommand.findFilterValue(group.getColumnId(), json);
                    TypeGroupSection.ValueGroup<BondFilteringCommand.FilterValue<String>> bondExpiries = new TypeGroupSection.ValueGroup<BondFilteringCommand.FilterValue<String>>(values, defaultValue);
                    if (bondColumnSpinners.containsKey(columnId)) {
                        ContractSelectActivity.SelectorSpinner<BondFilteringCommand.FilterValue<String>> bondColumnSpinner = bondColumnSpinners.get(columnId);
                        bondColumnSpinner.updateOptions(bondExpiries, bondExpiries.getDefaultValue());
                    } else {
                        ContractSelectActivity.SelectorSpinner<BondFilteringCommand.FilterValue<String>> formSpinner = (new SpinnerRowFactory<BondFilteringCommand.FilterValue<String>>()).createSpinnerRow(group.getDisplayText(), "BOND_COL_" + columnId, bondExpiries, null, bondColumnListener, this, contractAdapter.getContainer());
                        bondColumnSpinners.put(columnId, formSpinner);
                    }

                }

                // selectGroup becomes true when at least one known row matches a current group,
                // and it controls the apply-filters switch row. updateOptions above shows every
                // row that has values, so this loop must come after it to hide rows again when
                // their group is gone or filtering is off.
                boolean selectGroup = false;
                for (String title : bondColumnSpinners.keySet()) {
                    boolean found = false;
                    for (BondFilteringCommand.FilterGroup group : groups) {
                        if (LogUtils.areEqual(group.getColumnId(), title)) {
                            found = true;
                            break;
                        }
                    }
                    selectGroup |= found;
                    if (!found || !state.isAllStrikes()) {
                        bondColumnSpinners.get(title).hide();
                    }
                }
                // The non-tradable row is moved to the end of the container and the apply-filters
                // row to its top. Removing and re-adding keeps them there even after new bond rows
                // were appended.
                onAuthCancelled();
                if (nonTradableSwitchRow != null) {
                    // The row is shown only when the model is complete. setChecked fires the
                    // switch's listener when the state changes, which writes the same snapshot
                    // value back and calls pushFilters.
                    nonTradableSwitchRow.setVisibility(state.isComplete() ? View.VISIBLE : View.GONE);
                    ((CompoundButton) nonTradableSwitchRow.findViewById(R.id.on_off)).setChecked(getModel().isSnapshot());
                }
                refreshPages();

                ViewUtils.setVisible(applyFiltersSwitchRow, selectGroup);

            }
        }
        if (state.isContractSelectable()) {
            // A request is submitted only when nothing is loading, no contract is selected, and
            // both quotes and strikes exist. It carries every chosen field, and the filter JSON
            // only when the model is complete or filtering is on. resetSelection is dropped
            // because the request replaces any reload. Otherwise the listing choices are rebuilt
            // from the quotes table.
            if (!state.isLoadingStrikes() && !state.isLoadingContracts() && !state.isLoadingDetails()) {
                if (state.getSelected() == null && !state.isQuotesEmpty() && !state.isStrikesEmpty()) {
                    resetSelection = false;
                    listingExchangeSpinner.hide();
                    ContractRequest2 request = new ContractRequest2().fromRequest(state.getRequest());
                    request.withSymbol(state.getSymbol()).withExpiry(state.getExpiry()).withRight(state.getRight()).withStrike(state.getStrike()).withTradingClass(state.getTradingClass()).withMultiplier(state.getMultiplier()).withDividendProtection(state.getDividendProtection()).withSelectedContract(state.getSelectedExpiry() != null ? state.getSelectedExpiry().getValue() : null);
                    if (getModel().isComplete() || getModel().isAllStrikes()) {
                        request.withJson(json);
                    }
                    state.submitRequest(request);
                } else {
                    updateListingOptions(state.getQuotesTable());
                    listingExchangeSpinner.refresh();
                }
            } else {
                listingExchangeSpinner.hide();
            }
        } else {
            listingExchangeSpinner.hide();

        }
        contractAdapter.setListEnabled(state.isContractSelectable());
        // A fallback in any dependent row leads to exactly one loadQuotes, issued after all three
        // rows were updated.
        if (resetSelection) {
            state.loadQuotes();
        }
        String activeKey = state.getActiveKey();
        // A non-empty active key shows, for example, "1pt = 50"; an empty or missing key clears
        // and hides the label.
        multiplierLabel.setText(LogUtils.isNotEmpty(activeKey) ? String.format("1pt = %s", activeKey) : "");
        multiplierLabel.setVisibility(LogUtils.isNotEmpty(activeKey) ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on every resume, so each call replaces the listeners of the exchange, month, put/call,
     * strike and listing exchange rows with new instances. The first three clear dependent data
     * before writing a default, and a user change also resets the model's selection. Strike and
     * listing exchange changes reload quotes.
     */
    private void setupChangeListeners() {
        if (exchangeSpinner != null) {
            exchangeSpinner.setListener(new ContractSelectActivity.ChangeListener() {
                @Override
                public void onValueSet(Object obj) {
                    // getProcessor runs first so cached data and the dependent rows' choices are
                    // cleared before the new symbol is stored.
                    getProcessor();
                    getModel().setDefaultSymbol(obj.toString());
                }

                @Override
                public void onValueChanged(Object obj) {
                    onValueSet(obj);
                    getModel().resetSelection();
                }
            });

        }

        if (monthSpinner != null) {
            monthSpinner.setListener(new ContractSelectActivity.ChangeListener() {
                @Override
                public void onValueSet(Object obj) {
                    getProcessor();
                    getModel().setDefaultExpiry(obj.toString());
                }

                @Override
                public void onValueChanged(Object obj) {
                    onValueSet(obj);
                    getModel().resetSelection();
                }

            });

        }

        if (putCallSpinner != null) {
            putCallSpinner.setListener(new ContractSelectActivity.ChangeListener() {
                @Override
                public void onValueSet(Object obj) {
                    getProcessor();
                    ListItem item = (ListItem) obj;
                    // The right is stored as the ListItem's id, not its display text.
                    getModel().setDefaultRight(item.getId());
                }

                @Override
                public void onValueChanged(Object obj) {
                    onValueSet(obj);
                    getModel().resetSelection();
                }

            });

        }

        if (strikeSpinner != null) {
            strikeSpinner.setListener(new ContractSelectActivity.ChangeListener() {
                @Override
                public void onValueSet(Object obj) {
                    // A new strike discards the selected listing contract, because the quotes
                    // loaded next may list different ones.
                    getModel().setStrike(obj.toString());
                    getModel().setSelectedContract(null);
                }

                @Override
                public void onValueChanged(Object obj) {
                    onValueSet(obj);
                    getModel().loadQuotes();
                }
            });

        }

        if (listingExchangeSpinner != null) {
            listingExchangeSpinner.setListener(new ContractSelectActivity.ChangeListener() {
                @Override
                public void onValueSet(Object obj) {
                    getModel().setSelectedContract(obj.toString());
                }

                @Override
                public void onValueChanged(Object obj) {
                    onValueSet(obj);
                    getModel().loadQuotes();
                }

            });

        }
    }

    /**
     * Clears the model's cached data and the three dependent rows. A cleared row has position -1
     * and reports no selected item, so if the model also has no default, its next updateOptions
     * falls back to the group default or first value, calls onValueSet and returns true, which
     * leads refreshViews to loadQuotes.
     */
    private void getProcessor() {
        getModel().clearCachedData();
        if (tradingClassSpinner != null) {
            tradingClassSpinner.clearSelection();
        }

        if (divProtectSpinner != null) {
            divProtectSpinner.clearSelection();
        }

        if (multiplierSpinner != null) {
            multiplierSpinner.clearSelection();
        }

    }

    /**
     * Sets the title to the upper-cased security type name. The name line shows the company name
     * when both company and exchange are known. Otherwise the exchange is blanked and the fallback
     * name is used; when that is null too, a non-bond gets an empty line and a logged failure, and
     * a bond keeps the company name.
     */
    private void updateHeader() {
        SecType secType = SecType.fromCode(getModel().getContractInfo().getSecTypeCode());
        ((TextView) getToolbar().getTitleView()).setText(secType.getDisplayName().toUpperCase());
        String companyName = getModel().getCompanyHeader().getCompanyName();
        String exchangeName = getModel().getCompanyHeader().getExchangeName();
        // notNull keeps the span offsets below from failing on a null length.
        String derivativeText = LogUtils.notNull(getModel().getCompanyHeader().getDerivativeText());
        String companyExchangeName = companyName;
        if (companyName != null && exchangeName != null) {
            companyExchangeName = companyName;
        } else {
            exchangeName = new String();
            companyExchangeName = getModel().getCompanyHeader().getFallbackName();
            if (companyExchangeName == null) {
                if (!getModel().isBondType()) {
                    companyExchangeName = new String();
                    LogUtils.logFailure("There is no company name or exchange at Select Contract screen and also no companyHeader.");
                } else {
                    companyExchangeName = companyName;
                }
            }
        }
        ((TextView) findViewById(R.id.companyNameExchange)).setText(companyExchangeName);

        TextView derivativeView = (TextView) findViewById(R.id.derivative);
        // The derivative line is hidden only when both the derivative text and the exchange are
        // empty.
        if (LogUtils.isEmptyText(derivativeText) && LogUtils.isEmptyText(exchangeName)) {
            derivativeView.setVisibility(View.GONE);
        } else {
            int exchangeColor = ViewUtils.getThemeColor(this, R.attr.exchange_text);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(exchangeColor);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
            // The space and the exchange are tinted and shrunk to 0.8 size. For example, "ABC"
            // plus "XY" gives "ABC XY", with the spans covering offsets 3 to 6.
            SpannableString spanString = new SpannableString(derivativeText + " " + exchangeName);
            spanString.setSpan(colorSpan, derivativeText.length(), spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(sizeSpan, derivativeText.length(), spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            derivativeView.setText(spanString);
            derivativeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Inflates the non-tradable switch row on the first call and appends it to the container;
     * later calls only move it to the end. Toggling the switch stores the snapshot flag and
     * rebuilds the filters.
     */
    private void onAuthCancelled() {
        if (nonTradableSwitchRow != null) {
            contractAdapter.getContainer().removeView(nonTradableSwitchRow);
            contractAdapter.getContainer().addView(nonTradableSwitchRow);
        } else {
            nonTradableSwitchRow = LayoutInflater.from(this).inflate(R.layout.contract_select_switch_row, null);
            contractAdapter.getContainer().addView(nonTradableSwitchRow);
            ViewUtils.setRowIdentifiers(nonTradableSwitchRow, ResourceLookup.getString(R.string.INCLUDE_NONE_TRADABLE), "NON_TRADABLE");
            CompoundButton onOff = (CompoundButton) nonTradableSwitchRow.findViewById(R.id.on_off);
            TextView label = (TextView) nonTradableSwitchRow.findViewById(R.id.on_off_label);
            label.setText(R.string.INCLUDE_NONE_TRADABLE);
            onOff.setChecked(getModel().isSnapshot());

            onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                    getModel().setSnapshot(value);
                    pushFilters();
                }

            });
        }
    }

    /**
     * Inflates the apply-filters switch row on the first call at position 0; later calls move it
     * back to the top. Toggling it stores isAllStrikes, rebuilds the filters and refreshes the
     * views so bond rows show or hide. Because the row already exists during that refresh,
     * refreshViews only moves it and adds no second listener.
     */
    private void refreshPages() {
        if (applyFiltersSwitchRow != null) {
            contractAdapter.getContainer().removeView(applyFiltersSwitchRow);
            contractAdapter.getContainer().addView(applyFiltersSwitchRow, 0);
        } else {
            applyFiltersSwitchRow = LayoutInflater.from(this).inflate(R.layout.contract_select_switch_row, null);
            contractAdapter.getContainer().addView(applyFiltersSwitchRow, 0);
            ViewUtils.setRowIdentifiers(applyFiltersSwitchRow, ResourceLookup.getString(R.string.APPLY_FILTERS), "APPLY_FILTERS");
            CompoundButton onOff = (CompoundButton) applyFiltersSwitchRow.findViewById(R.id.on_off);
            TextView label = (TextView) applyFiltersSwitchRow.findViewById(R.id.on_off_label);
            label.setText(R.string.APPLY_FILTERS);

            onOff.setChecked(getModel().isAllStrikes());
            onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                    getModel().setAllStrikes(value);
                    pushFilters();
                    refreshViews();
                }

            });
        }

    }

    /**
     * Sets up a vertical list over contractAdapter. For futures, the adapter is not refreshed
     * here; refreshViews then syncs all rows.
     */
    private void bindContractList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setSmoothScrollbarEnabled(true);

        contractList.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        contractList.setLayoutManager(layoutManager);
        contractList.setAdapter(contractAdapter);
        if (!SecType.FUTURE.matches(getModel().getSecurityType())) {
            contractAdapter.refresh();
        }
        refreshViews();

    }

    /**
     * Public entry point that posts refreshViews to the UI thread; runOnUiThread runs the refresh
     * at once when it is already called from that thread.
     */
    public void scheduleRefresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshViews();
            }
        });
    }

    /**
     * Returns the table's keys, or an empty vector for a null table. The order follows Hashtable
     * enumeration, which is not insertion order.
     */
    private ObjectVector hashtableKeys(Hashtable<String, ObjectVector> hashtable) {
        ObjectVector exchanges = new ObjectVector();
        if (hashtable != null) {
            Enumeration<String> enumm = hashtable.keys();
            while (enumm.hasMoreElements()) {
                exchanges.add(enumm.nextElement());
            }
        }
        return exchanges;
    }

    /**
     * Offers the quotes table's keys as listing exchanges and selects the model's chosen contract.
     * The list shows that key's quote labels. With no key chosen or no labels, it shows a single
     * QuoteLabel(null) row. The row is visible only when there are at least two keys.
     */
    private void updateListingOptions(Hashtable<String, ObjectVector> quotesTable) {
        ObjectVector exchanges = hashtableKeys(quotesTable);
        listingExchangeSpinner.setItems(exchanges);

        // setItems has already set the first key as the remembered value; a null model selection
        // is ignored here, so that first key stays.
        listingExchangeSpinner.selectValue(getModel().getSelectedContract());
        List<AbstractQuoteCache.QuoteLabel> items = null;
        if (exchanges == null || exchanges.isEmpty() || getModel().getSelectedContract() == null) {
            items = new ObjectVector();
        } else {
            items = (List<AbstractQuoteCache.QuoteLabel>) quotesTable.get(getModel().getSelectedContract());
        }

        if (LogUtils.isEmptyList(items)) {
            items = new ArrayList<AbstractQuoteCache.QuoteLabel>();
            items.add(new AbstractQuoteCache.QuoteLabel(null));
        }

        contractAdapter.setItems(items);
        if (exchanges.size() > 1) {
            listingExchangeSpinner.show();
        } else {
            listingExchangeSpinner.hide();
        }
    }

    /**
     * With quickAdd set, the copy is filled and committed, so the live model keeps its saved
     * values. Only fields that have a row are saved, plus the expiry when the contract allows a
     * wildcard expiry.
     */
    private void saveSelections(boolean quickAdd) {
        OptionChainState optionChainState = getModel();
        if (quickAdd) {
            optionChainState = optionChainState.copy();
        }
        if (exchangeSpinner != null) {
            optionChainState.setSavedSymbol(optionChainState.getSymbol());
        }

        if (monthSpinner != null || optionChainState.getContractInfo().isWildcardExpiry()) {
            optionChainState.setSavedExpiry(optionChainState.getExpiry());
        }

        if (putCallSpinner != null) {
            optionChainState.setSavedRight(optionChainState.getRight());
        }

        if (strikeSpinner != null) {
            optionChainState.setSavedStrike(optionChainState.getStrike());
        }
        // contractList is set only when the screen started with extras, so this also guards
        // against an early-finished screen.
        if (contractList != null && contractAdapter.getSelectionState() != null) {
            optionChainState.setSelections(contractAdapter.getSelectionState().getSelections());
        }

        optionChainState.commit(quickAdd);
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
        // contractAdapter is null when the screen finished for lack of extras. The adapter
        // restores its state after the base class and saves it before the base class.
        if (contractAdapter != null) {
            contractAdapter.restoreState(b);
        }

    }

    @Override
    protected void onSaveState(Bundle b) {
        if (contractAdapter != null) {
            contractAdapter.saveState(b);
        }
        super.onSaveState(b);
    }

    @Override
    void showSnackbarMessage(String message) {
        // The message is shown as a short snackbar on the coordinator layout.
        Snackbar.make(findViewById(R.id.coordinator_layout), message, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 127) {
            dialog = getPresenter().createDialog(this);
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onBackPressed() {
        // When the first fully visible row is past the top, for example row 5, back scrolls the
        // list to row 0 and stays on the screen; a second back then leaves. The cast relies on the
        // LinearLayoutManager set in bindContractList.
        boolean goBack = true;
        if (contractList != null) {
            RecyclerView.LayoutManager layoutManager = contractList.getLayoutManager();
            if (((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition() > 0) {
                contractList.smoothScrollToPosition(0);
                goBack = false;
            }
        }
        if (goBack) {
            super.onBackPressed();
        }
    }

    /**
     * Wraps one spinner row. selectedValue holds the last value reported to the listener, compared
     * by text to filter repeated selection events, and listening mutes callbacks while
     * updateOptions refills the row.
     */
    private static class SelectorSpinner<T> {
        private final View container;
        private Spinner spinner;
        private ArrayAdapter<T> adapter;
        private T selectedValue;
        private ContractSelectActivity.ChangeListener listener = ContractSelectActivity.ChangeListener.NO_OP;
        private boolean listening = true;


        public SelectorSpinner(int resourceId, View parent, List<T> items, T selectedItem) {
            container = parent;
            spinner = (Spinner) container.findViewById(resourceId);
            adapter = new ArrayAdapter<T>(container.getContext(), R.layout.multi_line_spinner, R.id.spinner_dropdown, items);
            adapter.setDropDownViewResource(R.layout.multiline_drop_down);

            spinner.setAdapter(adapter);
            if (selectedItem != null && adapter.getPosition(selectedItem) >= 0) {
                spinner.setSelection(adapter.getPosition(selectedItem));
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    if (listening) {
                        Object selectedItem = adapterView.getItemAtPosition(pos);
                        // The first event after selectedValue is cleared always counts as a
                        // change. Picking "A" while "A" is already remembered calls nothing.
                        if (selectedValue == null || !selectedValue.toString().equals(selectedItem.toString())) {
                            selectedValue = (T) selectedItem;
                            listener.onValueChanged(selectedItem);
                        }

                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        private void suspendListener() {
            listening = false;
        }

        private void resumeListener() {
            listening = true;
        }

        public void setListener(ContractSelectActivity.ChangeListener listener) {
            this.listener = listener;
        }

        public void show() {
            container.setVisibility(View.VISIBLE);
        }

        public void hide() {
            container.setVisibility(View.GONE);
        }

        /**
         * A null item is ignored. An item missing from the adapter selects position -1 and forgets
         * the remembered value, so the user's next pick of any entry is reported.
         */
        public void selectValue(T item) {
            if (item != null) {
                int pos = adapter.getPosition(item);
                selectedValue = pos < 0 ? null : item;
                spinner.setSelection(pos);
            }
        }

        /**
         * This reads the spinner's current item directly, not the remembered selectedValue, and is
         * null when nothing is selected.
         */
        private T getSelectedValue() {
            return (T) spinner.getSelectedItem();
        }

        /**
         * An empty or null group empties and hides the row and returns false. Otherwise the items
         * are replaced with notifications batched, then the row keeps, in order, the caller's
         * default, the old item if still listed, or the group default or first value, and only
         * that last case calls onValueSet and returns true. For example, old "B", new values [A,
         * C] and no defaults selects A and returns true.
         */
        public boolean updateOptions(TypeGroupSection.ValueGroup<T> valueGroup, T defaultData) {
            boolean retVal = false;
            if (valueGroup != null && !LogUtils.isEmptyList(valueGroup.getValues())) {
                suspendListener();
                show();
                T selectedItem = (T) spinner.getSelectedItem();
                adapter.setNotifyOnChange(false);
                adapter.clear();
                adapter.addAll(valueGroup.getValues());
                adapter.notifyDataSetChanged();

                if (defaultData != null && !LogUtils.areEqual(defaultData, selectedItem)) {
                    selectValue(defaultData);
                } else if (selectedItem != null && adapter.getPosition(selectedItem) >= 0) {
                    selectValue(selectedItem);
                } else {
                    Object value = valueGroup.getDefaultValue() != null ? valueGroup.getDefaultValue() : valueGroup.getValues().get(0);
                    selectValue((T) value);
                    listener.onValueSet(value);
                    retVal = true;
                }
                resumeListener();
            } else {
                adapter.setNotifyOnChange(false);
                adapter.clear();
                clearSelection();
                adapter.notifyDataSetChanged();
                hide();
            }
            return retVal;
        }

        /**
         * Leaves the spinner with no selected position, so its selected item reads as null.
         */
        private void clearSelection() {
            spinner.setSelection(-1);
            selectedValue = null;
        }

        /**
         * Replaces the items without notifying; callers follow with refresh(), whose
         * notifyDataSetChanged also turns ArrayAdapter's auto-notify back on. The first item
         * becomes the remembered value, and a null or empty list leaves that value unchanged.
         */
        public void setItems(List<T> items) {
            adapter.setNotifyOnChange(false);
            adapter.clear();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (i == 0) {
                        selectedValue = items.get(i);
                    }
                    adapter.add(items.get(i));
                }
            }
        }

        public void refresh() {
            adapter.notifyDataSetChanged();
        }

        /**
         * Passing true enables the spinner and false disables it.
         */
        public void setEnabled(boolean isFrozen) {
            spinner.setEnabled(isFrozen);
        }
    }

    /**
     * Always adds a row to parent. When the group has values, the row gets its label, a test tag,
     * the listener and an initial selection (the given item, else the group default). Otherwise
     * the row is hidden and null is returned, which is why callers null-check optional rows.
     */
    private static class SpinnerRowFactory<T> {
        private ContractSelectActivity.SelectorSpinner<T> createSpinnerRow(String title, String testTag, TypeGroupSection.ValueGroup<T> items, T item, ContractSelectActivity.ChangeListener changeListener, Activity activity, ViewGroup parent) {
            ContractSelectActivity.SelectorSpinner<T> spinner = null;
            LayoutInflater inflater = LayoutInflater.from(activity);
            View row = inflater.inflate(R.layout.contract_select_simple_row, null);
            parent.addView(row);
            if (items != null && !LogUtils.isEmptyList(items.getValues())) {
                TextView label = (TextView) row.findViewById(R.id.SpinnerLabel);
                label.setText(title);
                spinner = new ContractSelectActivity.SelectorSpinner<T>(R.id.SpinnerValue, row, new ArrayList<T>(items.getValues()), item != null ? item : items.getDefaultValue());
                ViewUtils.setRowIdentifiers(spinner.spinner, title, testTag);
                spinner.setListener(changeListener);
                spinner.show();

            } else {
                row.setVisibility(View.GONE);
            }
            return spinner;
        }
    }
}
