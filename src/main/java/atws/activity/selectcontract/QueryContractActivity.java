/*
 * Implements a contract search screen: the user types a query, sees matching recent searches while
 * typing, and submits to have the SelectContractController presenter run a symbol search. Results
 * come back through onSearchResults, are grouped into per-tab adapters in resultsByGroup and shown
 * as ViewPager pages with tabs. The listMode field and setListMode decide whether the
 * recent-search list or the result pager is visible. Intent extras read in prepareIntent set the
 * type filters, the local-search mode and where a chosen contract goes. A chosen contract is
 * returned to the caller as a result or used to start the next activity, optionally after
 * collapsing the activity stack.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.LogUtils;

import atws.activity.base.CollapseManager;
import atws.activity.calendar.CalendarActivity;
import atws.activity.swiftorder.SwiftOrderActivity;
import atws.app.R;
import atws.shared.activity.base.ActivityBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.activity.pageconfig.MenuItemsProvider;
import atws.shared.activity.options.ContractSelection;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.recent.search.RecentSearchCache;
import atws.shared.recent.search.RecentSearchItem;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.ViewUtils;

import contract.ComboInfo;
import contract.ContractDescription2;
import contract.ResponseBase;
import contract.SecType;
import contract.SecurityTypeGroupList;
import contract.SymbolSearchRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import pricing.TradingControl;

/**
 * Also supplies the search-settings menu entry through getItems, as a MenuItemsProvider.
 */
public class QueryContractActivity extends SelectContractBaseActivity implements MenuItemsProvider {

    private EditText searchEditText;

    /**
     * Set while a recent item's key is written into the search field, so the text watcher does not
     * rebuild the recent list just before that query runs.
     */
    private boolean suppressTextWatcher;

    private View searchTool;
    private View ellipsisIcon;
    private View clearButton;
    private ListView contractTypesList;
    private TextView secondaryHeaderView;

    /**
     * Created in setUpViews; trimmed and closed in onPause.
     */
    private RecentSearchCache recentSearchStorage;

    private ListAdapter recentAdapter;

    /**
     * Starts in RECENT_SEARCH; setListMode compares against it so visibility only changes on a
     * real mode switch, and onSaveState hands it to the presenter.
     */
    private SelectContractController.ResultSource listMode = SelectContractController.ResultSource.RECENT_SEARCH;

    private String initialQuery;
    /**
     * When true, launchTarget only sets RESULT_OK with the data and finishes instead of starting
     * another activity.
     */
    private boolean returnToParent;
    private boolean collapseStackOnDone;

    /**
     * Both filter arrays are passed unchanged to ContractResultsAdapter when instrument results
     * are shown.
     */
    private String[] secTypeFilter;
    private String[] secTypeFilterSecondary;

    /**
     * When non-null, results are passed through ContractSearchFilter before display, and the query
     * is cut at its first ':'.
     */
    private ContractSearchFilter.SearchType localSearchMode;
    private String localSearchText;

    private ContractPagerAdapter contractPagerAdapter;

    private ViewPager contractPager;
    private TabLayout tabLayout;

    private final RecentItemClickListener itemClickListener = new RecentItemClickListener();
    /**
     * Caller-supplied company search types; when set they override the persisted setting and keep
     * the ellipsis icon hidden.
     */
    private String companySearchSecTypes;

    /**
     * Insertion order becomes tab order: the instrument group first, then combo groups in
     * SecType.getPrimaryTypes order.
     */
    private LinkedHashMap<String, ContractAdapter> resultsByGroup = new LinkedHashMap<String, ContractAdapter>();

    private ArrayList<PageConfigMenuItem<? extends Object>> settingsActions;
    /**
     * Applied to the presenter as single-top, and makes launches use FLAG_ACTIVITY_CLEAR_TOP with
     * startActivity instead of startActivityForResult.
     */
    private boolean inlineSearchMode;
    private String redirectToClassName;
    private Character orderSide;
    /**
     * Read once when the activity is constructed, not re-read on later server feature changes.
     */
    private final boolean showSearchSettings = TradingControl.instance().serverFeatures().allowShowSearchSettings();
    private AppBarLayout appBarLayout;

    public boolean isReturnToParent() {
        return returnToParent;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.layout.window_title_query_contract;
    }

    @Override
    protected boolean usesCustomTheme() {
        return true;
    }

    @Override
    protected boolean hasNavMenu() {
        return true;
    }

    @Override
    protected void setUpViews(Bundle savedInstanceState) {
        // The inline flag is read from the intent first, so the presenter gets the right
        // setSingleTop value here.
        Intent startIntent = getIntent();
        inlineSearchMode = startIntent != null && startIntent.getBooleanExtra("atws.form.selectcontract.inlineSearchMode", false);
        // Called only for its side effect of creating or reusing the presenter with the flag just
        // read; the returned value is ignored here.
        getDefaultState();
        setContentView(R.layout.contract_search);
        contractTypesList = (ListView) findViewById(R.id.ListContractTypes);

        getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                QueryContractActivity.this.onBackPressed();
            }
        });

        Intent intent = getIntent();

        // Cleared before reading the intent so they stay null when it carries no extras.
        secTypeFilter = null;
        secTypeFilterSecondary = null;
        companySearchSecTypes = null;
        localSearchText = null;

        if (intent != null) {
            prepareIntent(intent);
        }

        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        contractPager = (ViewPager) findViewById(R.id.contract_pager);
        // Set up the ViewPager with the sections adapter.
        contractPagerAdapter = new ContractPagerAdapter();
        contractPager.setAdapter(contractPagerAdapter);
        contractPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Stores each newly selected page index in the presenter as its type group index.
        contractPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                SelectContractController presenter2 = getPresenter();
                if (presenter2 != null) {
                    presenter2.setTypeGroupIndex(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        searchTool = findViewById(R.id.searchTool);
        searchTool.setOnClickListener(searchToolClickListener);
        ViewUtils.setDescription(searchTool, R.string.SEARCHING, "SEARCH");

        searchEditText = (EditText) findViewById(R.id.EditTextContractSelect);
        searchEditText.setOnKeyListener(searchKeyListener);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME search key hides the keyboard and runs the query; returning true
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ViewUtils.hideKeyboard(QueryContractActivity.this, searchEditText.getWindowToken());
                    getProcessor();
                    return true;
                }
                return false;
            }
        });

        clearButton = findViewById(R.id.EditTextContractClear);
        if (clearButton != null) {
            ViewUtils.setDescription(clearButton, R.string.CLEARING, "CLEAR");
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchEditText != null) {
                        searchEditText.setText("");
                        ViewUtils.hideKeyboard(QueryContractActivity.this, searchEditText.getWindowToken());
                    }
                }
            });
        }

        ellipsisIcon = findViewById(R.id.vertical_ellipsis_icon_id);

        secondaryHeaderView = (TextView) findViewById(R.id.secondaryHeader);

        recentSearchStorage = new RecentSearchCache(getApplicationContext());
        // The header text depends on whether an empty-text search of the cache returns any item.
        secondaryHeaderView.setText(recentSearchStorage.search("").size() == 0 ? R.string.NO_RECENTLY_SEARCHED_INSTRUMENTS : R.string.RECENT_INSTRUMENTS);

        // A query passed in the intent is searched immediately, which switches listMode to
        // QUERY_RESULT.
        if (initialQuery != null) {
            searchEditText.setText(initialQuery);
            getProcessor();
        }

        contractTypesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the keyboard once the user starts dragging the list.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    ViewUtils.hideKeyboard(QueryContractActivity.this, searchEditText.getWindowToken());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        contractTypesList.setOnItemClickListener(itemClickListener);

        // With the initial RECENT_SEARCH mode unchanged, only the current recentAdapter is
        // installed; after an initial query, listMode is QUERY_RESULT and nothing changes on
        // screen.
        setListMode(listMode);
    }

    /**
     * Copies the launch options into fields; a missing boolean extra reads as false and a missing
     * string or array as null. inlineSearchMode is read again here and can overwrite the value
     * taken in setUpViews.
     */
    private void prepareIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            returnToParent = extras.getBoolean("atws.form.selectcontract.returnToParent");
            secTypeFilter = extras.getStringArray("atws.form.selectcontract.secTypeFilter");
            secTypeFilterSecondary = extras.getStringArray("atws.form.selectcontract.secTypeFilterSecondary");
            companySearchSecTypes = extras.getString("atws.form.selectcontract.companySearchSecTypes");
            localSearchText = extras.getString("atws.selectcontract.local_search_text");
            localSearchMode = (ContractSearchFilter.SearchType) extras.getSerializable("atws.selectcontract.local_search_mode");
            initialQuery = extras.getString("atws.form.selectcontract.contractQuery");
            collapseStackOnDone = extras.getBoolean("atws.intent.collapse.stack.on.done", false);
            inlineSearchMode = extras.getBoolean("atws.form.selectcontract.inlineSearchMode", false);
            redirectToClassName = extras.getString("atws.selectcontract.redirect_to");
            orderSide = extras.getChar("atws.act.contractdetails.orderSide");
        }
    }


    @Override
    protected void resumeDelegate() {
        // Child subscriptions are turned off before the base resume logic runs.
        getPresenter().setChildrenSubscribed(false);

        // Any edit switches back to the recent list filtered by the new text, unless
        // suppressTextWatcher is set; the clear and search buttons are updated in both cases.
        searchEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!suppressTextWatcher) {
                    showRecentSearches();
                }
                updateViewsForText(s);
            }
        });
        super.resumeDelegate();
        // If query results were showing, they are kept rather than replaced by the recent list.
        if (listMode != SelectContractController.ResultSource.QUERY_RESULT) {
            showRecentSearches();
        }
        updateViewsForText(searchEditText.getText());
    }

    @Override
    protected void onPause() {
        recentSearchStorage.trim();
        recentSearchStorage.close();
        super.onPause();
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result from the activity started with request code 100 makes the presenter
        // reload its items.
        if (resultCode == RESULT_CANCELED
                && getPresenter() != null) {
            getPresenter().reloadItems();
        }
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        // Wraps the base lookup so the inline flag is applied to the presenter on every call.
        SelectContractController presenter = (SelectContractController) super.getDefaultState();
        presenter.setSingleTop(inlineSearchMode);
        return presenter;
    }

    /**
     * Empty text hides the clear and search tools and shows the ellipsis only when search settings
     * are allowed and no caller-supplied company types exist; any text shows both tools and hides
     * the ellipsis.
     */
    private void updateViewsForText(Editable s) {
        if (s.length() == 0) {
            clearButton.setVisibility(View.GONE);
            searchTool.setVisibility(View.GONE);
            ViewUtils.setVisibleIf(ellipsisIcon, showSearchSettings && companySearchSecTypes == null);
        } else {
            clearButton.setVisibility(View.VISIBLE);
            searchTool.setVisibility(View.VISIBLE);
            ellipsisIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the field holds a non-space character and user settings exist. Otherwise
     * it switches to result mode and asks the presenter to search.
     */
    private void getProcessor() {
        Editable query = searchEditText.getText();

        PersistentSettings settings = UserPersistentStorage.getSettings();
        if (!hasNonBlankText(query) || settings == null) {
            return;
        }

        setListMode(SelectContractController.ResultSource.QUERY_RESULT);

        String companyTypes;
        // The caller's company types win over the persisted setting.
        if (companySearchSecTypes == null) {
            companyTypes = settings.getCompanySearchSecTypes();
        } else {
            companyTypes = companySearchSecTypes;
        }
        // SYMBOL_AND_COMPANY is used only when the server allows search settings and companyTypes
        // is non-empty. An empty value is passed as null. A non-empty value is still passed when
        // the feature flag forces SYMBOL.
        getPresenter().search(query.toString(),
                TradingControl.instance().serverFeatures().allowShowSearchSettings() && LogUtils.isNotEmpty(companyTypes) ?
                        SymbolSearchRequest.SearchPattern.SYMBOL_AND_COMPANY : SymbolSearchRequest.SearchPattern.SYMBOL,
                !LogUtils.isNotEmpty(companyTypes) ? null : companyTypes);
    }

    private void showRecentSearches() {
        // Filters the cache by the trimmed field text and wraps the matches in a new adapter,
        // which setListMode installs.
        ArrayList<RecentSearchItem> results = recentSearchStorage.search(searchEditText.getText().toString().trim());
        recentAdapter = new ArrayAdapter<RecentSearchItem>(this, R.layout.contract_search_recent_item, R.id.recentSymbolTextView, results);

        setListMode(SelectContractController.ResultSource.RECENT_SEARCH);
    }

    /**
     * The visibility switch runs only when the mode actually changes, but RECENT_SEARCH always
     * reinstalls recentAdapter. QUERY_RESULT does not show the tabs; showResultPages decides that.
     * Any other value is only logged, yet is still stored in listMode.
     */
    private void setListMode(SelectContractController.ResultSource newMode) {
        switch (newMode) {
            case RECENT_SEARCH:
                if (listMode != newMode) {
                    contractPager.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.GONE);
                    contractTypesList.setVisibility(View.VISIBLE);
                    secondaryHeaderView.setVisibility(View.VISIBLE);
                    getWindow().setBackgroundDrawable(new ColorDrawable(ViewUtils.getThemeColor(this, android.R.attr.windowBackground)));
                }
                contractTypesList.setAdapter(recentAdapter);
                break;
            case QUERY_RESULT:
                if (listMode != newMode) {
                    secondaryHeaderView.setVisibility(View.GONE);
                    contractPager.setVisibility(View.VISIBLE);
                    contractTypesList.setVisibility(View.GONE);
                    getWindow().setBackgroundDrawable(new ColorDrawable(ViewUtils.getThemeColor(this, R.attr.def_list_bg)));
                }
                break;
            default:
                LogUtils.logVerbose("Unsupported ListViewMode arrived. " + newMode);
        }
        listMode = newMode;
    }

    /**
     * Only the space character counts as blank, so "   " gives false while a tab or a newline
     * counts as text.
     */
    private boolean hasNonBlankText(Editable query) {
        if (query == null || query.length() == 0) {
            return false;
        }
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c != ' ') {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives the presenter's search response and rebuilds the result pages from it.
     */
    void onSearchResults(ArrayList<ResponseBase> result, final String query, final int initialSelectedTab) {
        final SelectContractController.ResultSource source = getPresenter().getSource();
        // A RECENT_SEARCH source is the mode onSaveState stored. The recent view is restored, the
        // source is reset to UNSPECIFIED and the delivered result is ignored.
        if (source != null && source == SelectContractController.ResultSource.RECENT_SEARCH) {
            setListMode(source);
            getPresenter().setSource(SelectContractController.ResultSource.UNSPECIFIED);
            resultsByGroup.clear();
            return;
        }
        setListMode(SelectContractController.ResultSource.QUERY_RESULT);

        // A null or empty result still rebuilds the pages, leaving them empty.
        if (result == null || result.isEmpty()) {
            resultsByGroup.clear();
            showResultPages(query, initialSelectedTab);
            return;
        }

        // The first response's description labels the recent-search entry, falling back to the
        // query when it is empty.
        String label = result.get(0).getDescription();

        if (LogUtils.isEmpty(label)) {
            label = query;
        }

        // Saved upper-cased with the current time, only when the first response is not complete.
        if (label != null && !result.get(0).isComplete()) {
            RecentSearchItem item = new RecentSearchItem(label.toUpperCase(), System.currentTimeMillis());
            recentSearchStorage.save(item);
            secondaryHeaderView.setText(R.string.RECENT_INSTRUMENTS);
        }

        List<SecurityTypeGroupList> contracts = null;

        final String instrumentLabel = ResourceLookup.getString(R.string.INSTRUMENT);
        final HashMap<String, List<ComboInfo>> comboGroups = new HashMap<String, List<ComboInfo>>();

        // Incomplete responses are cast to SecurityTypeGroupList for the instrument tab. Complete
        // ones are cast to ComboInfo and added under each of their SecType display names, so a
        // combo with two types appears in two groups. A combo without values is only logged.
        for (ResponseBase i : result) {
            if (!i.isComplete()) {
                SecurityTypeGroupList securityTypeGroupList = (SecurityTypeGroupList) i;
                if (contracts == null) {
                    contracts = new ArrayList<SecurityTypeGroupList>();
                }
                contracts.add(securityTypeGroupList);
            } else {
                ComboInfo comboInfo = (ComboInfo) i;
                if (comboInfo.getValues() != null) {
                    for (SecType secType : comboInfo.getValues()) {
                        if (!comboGroups.containsKey(secType.getDisplayName())) {
                            comboGroups.put(secType.getDisplayName(), new ArrayList<ComboInfo>());
                        }
                        comboGroups.get(secType.getDisplayName()).add(comboInfo);
                    }
                } else {
                    LogUtils.logValue(i.getDescription(), true);
                }
            }
        }

        resultsByGroup.clear();

        // The filter reports access through a callback, and showResults runs from there with
        // hasAccess as the pending-local-search flag. The query is cut at its first ':', for
        // example "ABC:XYZ" becomes "ABC".
        if (localSearchMode != null) {

            final List<SecurityTypeGroupList> contractsForLater = contracts;

            ContractSearchFilter.ResultCallback callback = new ContractSearchFilter.ResultCallback() {
                @Override
                public void onResult(boolean hasAccess) {
                    showResults(query.split(":")[0], initialSelectedTab, contractsForLater, instrumentLabel, comboGroups, hasAccess);
                }
            };

            new ContractSearchFilter(callback).filter(localSearchMode, query.split(":")[0]);
        } else {
            showResults(query, initialSelectedTab, contracts, instrumentLabel, comboGroups, false);
        }
    }

    /**
     * The instrument adapter is added only if it still holds items after setItems. Combo groups
     * are added only for primary sec types, so groups under other display names are not shown. A
     * toast is shown when no group remains.
     */
    void showResults(String query, int initialSelectedTab, List<SecurityTypeGroupList> contracts, String instrumentLabel, HashMap<String, List<ComboInfo>> comboGroups, boolean hasPendingLocalSearch) {
        if (contracts != null) {
            // Local search text and the calendar flag reach the adapter only when
            // hasPendingLocalSearch is true; the last argument is the negation of returnToParent.
            ContractResultsAdapter adapter = new ContractResultsAdapter(this, secTypeFilter, secTypeFilterSecondary,
                    hasPendingLocalSearch ? localSearchText : null,
                    hasPendingLocalSearch && localSearchMode == ContractSearchFilter.SearchType.CALENDAR, query, !returnToParent);

            adapter.setItems(contracts);

            if (adapter.getItems().size() != 0) {
                resultsByGroup.put(instrumentLabel, adapter);
            }
        }

        for (SecType secType : SecType.getPrimaryTypes()) {
            String key = secType.getDisplayName();
            if (comboGroups.containsKey(key)) {
                CompanyAdapter adapter = new CompanyAdapter(this);
                adapter.setItems(comboGroups.get(key));
                resultsByGroup.put(key, adapter);
            }
        }

        if (resultsByGroup.isEmpty()) {
            Toast.makeText(QueryContractActivity.this, R.string.QUOTES_MSG_1, Toast.LENGTH_SHORT).show();
        }

        showResultPages(query, initialSelectedTab);
    }

    /**
     * Rebuilds pages and tabs. The query becomes a case-insensitive-style pattern that allows
     * whitespace between characters; for example "ab" becomes "a\s*b\s*". Regex meta characters
     * are escaped; '*', '{', and '\' are escaped per character before the pattern is joined.
     */
    void showResultPages(String query, int initialSelectedTab) {
        Pattern fuzzyQueryPattern = null;
        if (query != null) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < query.length(); i++) {
                char c = query.charAt(i);
                // Escapes these three characters one at a time before "\s*" is appended after each
                // character.
                if ("\\*{".indexOf(c) >= 0) {
                    builder.append('\\');
                }
                builder.append(c).append("\\s*");
            }
            // Example: "a.b" gives "a\s*.\s*b\s*", which is lower-cased and then has '.' escaped,
            // giving "a\s*\.\s*b\s*". A null query yields a null pattern.
            fuzzyQueryPattern = Pattern.compile(
                    builder.toString().toLowerCase().
                            replaceAll("[\\<\\(\\[\\^\\-\\=\\$\\!\\|\\]\\}\\)\\?\\+\\.\\>]", "\\\\$0")
                            .replaceAll("\\*\\*", "*")
            );
        }

        contractPagerAdapter.populate(contractPager, getLayoutInflater(), resultsByGroup, fuzzyQueryPattern);

        // Old tabs are removed, and setupWithViewPager rebuilds them from the newly populated
        // adapter.
        tabLayout.removeAllTabs();
        tabLayout.setupWithViewPager(contractPager);

        // Tabs show only with more than one page; initialSelectedTab must then be below
        // getCount(), since getTabAt returns null outside that range.
        if (contractPagerAdapter.getCount() > 1) {
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.getTabAt(initialSelectedTab).select();
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        appBarLayout.setExpanded(true);
    }

    void showNoResultsMessage() {
        // Toasts through showToast, which posts to the UI thread, so this can run from a non-UI
        // thread.
        if (resultsByGroup.keySet().size() == 0) {
            showToast(ResourceLookup.getString(R.string.QUOTES_MSG_1));
        }
    }

    /**
     * The selection goes into the intent with its key fields. A SwiftOrderActivity redirect goes
     * through the presenter's fetchContractAndLaunch; any other target goes through
     * startNextActivity.
     */
    void openContract(final ContractSelection contractSelection) {
        Intent data = new Intent();
        data.putExtra("atws.contractdetails.data", contractSelection);
        putContractExtras(data, contractSelection);
        if (orderSide != null) {
            data.putExtra("atws.act.contractdetails.orderSide", orderSide);
        }
        if (SwiftOrderActivity.class.getName().equals(redirectToClassName)) {
            getPresenter().fetchContractAndLaunch(data, contractSelection);
        } else {
            startNextActivity(data);
        }
    }

    /**
     * The first element supplies the single-contract extras, so the array must not be empty.
     */
    void openContracts(ContractSelection[] filteredDetails) {
        Intent data = new Intent();
        data.putExtra("atws.contractdetails.data.bulk", filteredDetails);
        putContractExtras(data, filteredDetails[0]);
        if (orderSide != null) {
            data.putExtra("atws.act.contractdetails.orderSide", orderSide);
        }
        if (SwiftOrderActivity.class.getName().equals(redirectToClassName)) {
            getPresenter().fetchContractAndLaunch(data, filteredDetails[0]);
        } else {
            startNextActivity(data);
        }
    }

    private void putContractExtras(Intent data, ContractSelection contractSelection) {
        // The conidExchange extra is filled from the selection's getSymbol value.
        data.putExtra("atws.activity.conidExchange", contractSelection.getSymbol());
        data.putExtra("atws.activity.secType", contractSelection.getDetails().getSecType());
        data.putExtra("atws.activity.symbol", contractSelection.getDetails().getSymbol());
        data.putExtra("atws.activity.exchange", contractSelection.getQuoteItem().getExchange());
    }

    /**
     * Forces returnToParent, so the text goes back to the caller as a result and the screen
     * finishes.
     */
    void returnLocalSearch(String text) {
        Intent data = new Intent();
        data.putExtra("atws.selectcontract.local_search_text", text);
        returnToParent = true;
        startNextActivity(data);
    }

    void returnConid(String symbolConId) {
        Intent data = new Intent();
        data.putExtra("atws.activity.conidExchange", symbolConId);

        // Calendar local searches always target CalendarActivity, ignoring redirectToClassName; in
        // inline mode the conid is returned as a result instead.
        if (localSearchMode == ContractSearchFilter.SearchType.CALENDAR) {
            if (inlineSearchMode) {
                returnToParent = true;
            }

            launchTarget(data, CalendarActivity.class.getName());
        } else {
            startNextActivity(data);
        }
    }

    private void startNextActivity(Intent data) {
        launchTarget(data, redirectToClassName);
    }

    /**
     * With returnToParent, the data is only set as the result. Otherwise the runnable resolves
     * className and starts it, falling back to the navigator's contract details class when the
     * name is null or cannot be loaded.
     */
    private void launchTarget(final Intent data, final String className) {
        if (returnToParent) {
            setResult(RESULT_OK, data);
        } else {
            final Runnable runnable = new Runnable() {

                // Guards against a second start if the binder's setActive is called more than
                // once.
                private boolean started;

                @Override
                public void run() {
                    if (!started) {
                        started = true;
                        Class<?> clazz;
                        try {
                            clazz = className != null ?
                                    Class.forName(className) :
                                    null;
                        } catch (ClassNotFoundException e) {
                            clazz = null;
                        }
                        data.setClass(QueryContractActivity.this, clazz != null ? clazz : ComponentLocator.getNavigator().getContractDetailsClass());
                        if (inlineSearchMode) {
                            data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(data);
                        } else {
                            // Request code 100; its cancelled result reaches handleActivityResult.
                            startActivityForResult(data, 100);
                        }
                    }
                }
            };
            // The launch is deferred until CollapseManager reports the navigation root active via
            // setActive; isBound returns false.
            if (collapseStackOnDone) {
                ActivityBinder binder = new ActivityBinder() {
                    @Override
                    public void setActive(Activity activity, boolean navigation) {
                        runnable.run();
                    }

                    @Override
                    public boolean isBound(Activity activity) {
                        return false;
                    }
                };
                CollapseManager.getInstance().collapseToNavigationRoot(this, binder);
            } else {
                runnable.run();
            }
        }
        // In the collapse path without returnToParent, this method does not call finish.
        if (returnToParent || !collapseStackOnDone) {
            finish();
        }
    }

    /**
     * A supported symbol adds symbol, sec type and the landscape misc extra. An unsupported one
     * shows a toast on the UI thread and clears redirectToClassName, so this and later launches
     * use the contract details class.
     */
    public void returnWheelSymbol(Intent data, ContractDescription2 contractDescription2, boolean supported) {
        if (supported) {
            data.putExtra("atws.activity.symbol", contractDescription2.getSymbol());
            data.putExtra("atws.activity.secType", contractDescription2.getSecType());
            data.putExtra("atws.contractdetails.misc", "force_landscape");
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(QueryContractActivity.this, R.string.WHEEL_NOT_SUPPORTED, Toast.LENGTH_LONG).show();
                }
            });
            redirectToClassName = null;
        }
        startNextActivity(data);
    }

    public void selectPreviousPage() {
        // Both page moves stop at the first and last page and always re-expand the app bar.
        int targetIndex = contractPager.getCurrentItem() - 1;
        if (targetIndex >= 0) {
            contractPager.setCurrentItem(targetIndex);
        }
        appBarLayout.setExpanded(true);
    }

    public void selectNextPage() {
        int targetIndex = contractPager.getCurrentItem() + 1;
        if (targetIndex < contractPager.getAdapter().getCount()) {
            contractPager.setCurrentItem(targetIndex);
        }
        appBarLayout.setExpanded(true);
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // Stores the visible mode in the presenter so onSearchResults can restore the recent list
        // after recreation.
        getPresenter().setSource(listMode);
    }

    @Override
    void showSnackbarMessage(String text) {
        Snackbar.make(findViewById(R.id.coordinator_layout), text, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 127 is created and filled by the presenter; other ids go to the base class.
        if (id == 127) {
            return getPresenter().createDialog(this);
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 127) {
            getPresenter().populateDialog(dialog);
        } else {
            super.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    protected void handleNewIntent(Intent intent) {
        // Extras are re-read, and the recent list is shown first. Then either the new query is
        // searched or the field is cleared, which through the watcher refreshes the recent list.
        prepareIntent(intent);
        setListMode(SelectContractController.ResultSource.RECENT_SEARCH);
        if (initialQuery != null) {
            searchEditText.setText(initialQuery);
            getProcessor();
        } else {
            searchEditText.setText("");
        }
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        // Built once and cached; the list stays empty when search settings are not allowed.
        if (settingsActions == null) {
            settingsActions = new ArrayList<PageConfigMenuItem<? extends Object>>();
            if (showSearchSettings) {
                final Runnable openSettings = new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(QueryContractActivity.this, ComponentLocator.getInstance().getSettingsActivity()));
                    }
                };
                PageConfigMenuItem<Runnable> searchSettings = new PageConfigMenuItem<Runnable>(ResourceLookup.getString(R.string.SEARCH_SETTINGS),
                        PageConfigMenuItem.MenuItemType.ACTION, openSettings, null, "SearchSettings");
                settingsActions.add(searchSettings);
            }
        }
        return settingsActions;
    }

    /**
     * Runs a recent item's key as a new query.
     */
    private class RecentItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RecentSearchItem recentSearchItem = (RecentSearchItem) parent.getItemAtPosition(position);
            // Suppression keeps the watcher from switching back to the recent list before
            // getProcessor switches to results.
            suppressTextWatcher = true;
            searchEditText.setText(recentSearchItem.getKey());
            suppressTextWatcher = false;
            ViewUtils.hideKeyboard(QueryContractActivity.this, searchEditText.getWindowToken());
            getProcessor();
        }
    }

    private final View.OnClickListener searchToolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewUtils.hideKeyboard(QueryContractActivity.this, searchEditText.getWindowToken());
            getProcessor();
        }
    };

    private final View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // If the event is a key-down event on the "enter" button
            boolean res = false;
            // Only the ENTER key-down runs the search and is consumed; the matching key-up passes
            // through.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                ViewUtils.hideKeyboard(QueryContractActivity.this, searchEditText.getWindowToken());
                getProcessor();
                res = true;
            }
            return res;
        }
    };
}
