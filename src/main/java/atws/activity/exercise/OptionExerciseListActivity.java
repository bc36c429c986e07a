/*
 * A portfolio-style table of option positions for exercise, with a filter spinner and a
 * column-editor menu entry. setUpViews builds the recycler view, the account chooser and an
 * OptionExerciseListAdapter. It then takes the loader model from the adapter before the base setup
 * reads it through getDefaultState. The spinner's four entries are indexed 0 to 3: show all,
 * upcoming exercise or ex-dividend, expiring in N days, and select expiration. Index 3 opens
 * ExpiryDaysDialog instead of filtering. Any other new choice is stored in selectedFilter and
 * persistent settings, and the model is resubscribed.
 */
package atws.activity.exercise;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.LogUtils;

import atws.activity.base.ColumnsEditorActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.portfolio.PortfolioTableActivity;
import atws.activity.portfolio.PortfolioTableAdapter;
import atws.app.AppRegistry;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.helper.RootActivityHolder;
import atws.shared.activity.account.PendingAccountDisclaimer;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.pageconfig.PageConfigMenuItem;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pricing.TradingControl;

public class OptionExerciseListActivity extends PortfolioTableActivity<OptionExerciseLoader> {
    private PendingAccountDisclaimer accountHelper;
    private OptionExerciseLoader model;
    /**
     * Resolved once when the class loads. The order fixes the indices used below: 2 is the
     * "expiring in" entry, whose placeholder text refreshExpiringItem replaces, and 3 opens the
     * expiry dialog.
     */
    private static final String[] FILTER_ITEMS = { ResourceLookup.getString(R.string.SHOW_ALL),
            ResourceLookup.getString(R.string.UPCOMING_EXER_OR_EXDIV), "expired in ...",
            ResourceLookup.getString(R.string.SELECT_EXPIRATION) };

    private ArrayAdapter<String> spinnerAdapter;
    private OptionExerciseListAdapter adapter;
    private Spinner filterSpinner;
    /**
     * An index into FILTER_ITEMS; 0 (show all) is used until settings are read.
     */
    public int selectedFilter = 0;

    @Override
    protected TableView getProcessor() {
        return adapter;
    }

    @Override
    protected PortfolioTableAdapter getPortfolioHost() {
        return adapter;
    }

    @Override
    protected int getTableViewId() {
        return R.id.option_exercise_list;
    }

    @Override
    public BaseSubscription.SubscriptionKey getActivityState() {
        return AppRegistry.OptionExerciseListKey;
    }

    @Override
    protected BaseSubscription<?> getDefaultState() {
        return model;
    }

    @Override
    protected boolean onAuthCancelled() {
        return false;
    }

    @Override
    protected int getTitleLayoutId() {
        return isFromNavMenu() ? R.layout.option_exercise_list_window_title : R.layout.option_exercise_list_window_title_back;
    }

    @Override
    protected void onScrollPositionChanged(int scrollX) {
        adapter.getHeaderLayoutId().setItemEnabled(scrollX, false);
    }

    @Override
    protected void setUpViews(Bundle state) {
        setContentView(R.layout.option_exercise_list);
        setupRecyclerView();

        initScrollRestorer(state);
        setupAccountChoicer();
        // With no loader yet, the table is built with null data.
        OptionExerciseLoader loader = getWindowComponent();
        OptionExerciseModel data = loader == null ? null : loader.getModel();
        initTable(data);

        OneWayScrollPaceableRecyclerView optionExerciseTable = getScrollableRecyclerView();
        optionExerciseTable.addOnScrollListener(new PortfolioTableActivity.RecyclerScrollListener());
        optionExerciseTable.setOnRowClickListener(new BaseFixedColumnTableRowAdapter.RowClickListener() {
            @Override
            public void onRowClick(int position, RecyclerView.Adapter adapter) {
                OptionExerciseListActivity.this.onRowClick(position);
            }
        });

        // Must run after initTable has created the adapter and before super.setUpViews, which
        // reads getDefaultState().
        model = adapter.getRowLayoutId();

        // Base setup runs only after model is assigned, and the spinner comes last because its
        // listener resubscribes through getDefaultState().
        super.setUpViews(state);
        setupFilterSpinner();
    }

    @Override
    protected void recycleRootIfNeeded() {
        super.recycleRootIfNeeded();
        if (accountHelper != null) {
            // The helper is null when setupAccountChoicer never ran, and is destroyed together
            // with the root.
            accountHelper.destroy();
        }
    }

    @Override
    protected AccountChoicerView setupAccountChoicer() {
        AccountChoicerView accountChoicer = super.setupAccountChoicer();
        accountHelper = PendingAccountDisclaimer.create(findViewById(R.id.pending_account_container), accountChoicer);
        return accountChoicer;
    }

    private void setupFilterSpinner() {
        filterSpinner = (Spinner) findViewById(R.id.filter_spinner);
        PersistentSettings settings = UserPersistentStorage.getSettings();
        // Falls back to 0 (show all) when no user settings are available.
        selectedFilter = settings == null ? 0 : settings.getOptionExerciseFilter();

        // Copied into an ArrayList because refreshExpiringItem removes and inserts entries, which
        // the fixed-size list from Arrays.asList would reject with UnsupportedOperationException.
        List<String> items = new ArrayList<String>(Arrays.asList(FILTER_ITEMS));
        spinnerAdapter = new ArrayAdapter<String>(this, R.layout.option_exercise_spinner_item, R.id.custom_combo_text, items) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = null;
                if (position == 2) {
                    // the "expiring in" entry is shown only as the selected value, never in the drop-down
                    view = new View(OptionExerciseListActivity.this);
                    view.setTag("hidden");
                } else {
                    // A hidden placeholder is a bare View without the item layout, so reusing it
                    // would leave the base adapter no text view to fill; such views are discarded
                    // instead.
                    View cView = convertView == null || "hidden".equals(convertView.getTag()) ? null : convertView;
                    view = super.getDropDownView(position, cView, parent);
                    View checkbox = view.findViewById(R.id.checkbox);
                    // Only the currently active filter shows its check mark.
                    ActivityUtils.setVisibleOrInvisible(checkbox, position == selectedFilter);
                }
                return view;
            }
        };
        // Replaces the placeholder at index 2 with the real day count before the adapter is
        // attached.
        refreshExpiringItem();

        spinnerAdapter.setDropDownViewResource(R.layout.option_exercise_dropdown_item);
        filterSpinner.setAdapter(spinnerAdapter);

        filterSpinner.setSelection(selectedFilter);

        filterSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Index 3 is not itself a filter: it opens the dialog and leaves selectedFilter
                // unchanged.
                if (position == 3) {
                    showDialog(131);
                } else {
                    // Selecting the filter that is already active does nothing, so re-selecting it
                    // neither saves nor resubscribes again.
                    if (selectedFilter != position) {
                        selectedFilter = position;
                        saveFilter(position);
                        getDefaultState().resubscribe();
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        filterSpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Pushes the drop-down below the spinner by its measured height once the first
                // layout is done. Removing the listener keeps the height from being added again on
                // every later layout pass.
                filterSpinner.setDropDownVerticalOffset(filterSpinner.getDropDownVerticalOffset() + filterSpinner.getHeight());
                filterSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void refreshExpiringItem() {
        // Removes the entry at index 2 and inserts the new title at the same index, so the filter
        // indices stay in place.
        spinnerAdapter.remove(spinnerAdapter.getItem(2));
        int days = ExerciseRowBuilder.getDaysSetting();
        // For example, a setting of 5 days replaces "{0}" with "5" in the localized title.
        String title = ResourceLookup.getString(R.string.EXPIRING_IN_X_DAYS).replace("{0}", Integer.toString(days));
        spinnerAdapter.insert(title, 2);
    }

    /**
     * The title is always refreshed. A null date keeps the previous filter, while a non-null one
     * switches to filter 2, saves it and resubscribes; the date text itself is not used here.
     */
    public void onFilterExpiry(String date) {
        refreshExpiringItem();
        if (date != null) {
            selectedFilter = 2;
            saveFilter(2);
            getDefaultState().resubscribe();
        }
        // Moves the spinner back to the active filter so it does not stay on the "select
        // expiration" entry.
        filterSpinner.setSelection(selectedFilter);
    }

    public void saveFilter(int what) {
        PersistentSettings settings = UserPersistentStorage.getSettings();
        // Without user settings nothing is persisted, and the choice lives only in selectedFilter.
        if (settings != null) {
            settings.setOptionExerciseFilter(what);
        }
    }

    private void initTable(OptionExerciseModel data) {
        adapter = new OptionExerciseListAdapter(this, data);
        getScrollableRecyclerView().setAdapter(adapter);
        TextView emptyList = (TextView) findViewById(R.id.empty_list_view_text);
        adapter.setEmptyView(emptyList);
    }

    public void onRowClick(int position) {
        int size = adapter.getRows().size();
        // Positions at or beyond the row count are logged and ignored; with 10 rows, a click at
        // position 10 does nothing. Header and summary rows never open a position.
        if (position < size) {
            ExerciseListRow row = adapter.getRow(position);
            if (!row.isHeader() && !row.isSummary()) {
                onPositionClicked(position, row, row.getPosition());
            }
        } else {
            LogUtils.logFailure( "ignored click on row num " + position + " since out of rows num=" + size);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // This id must match the one passed to showDialog by the spinner listener.
        if (id == 131) {
            dialog = new ExpiryDaysDialog(this);
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public RootActivityHolder<OptionExerciseListActivity> getDataSource() {
        return new RootActivityHolder<OptionExerciseListActivity>(ResourceLookup.getString(R.string.OPTION_EXERCISE));
    }

    @Override
    public List<PageConfigMenuItem<? extends Object>> getItems() {
        List<PageConfigMenuItem<? extends Object>> results = new ArrayList<PageConfigMenuItem<? extends Object>>();

        Runnable openColumnsEditor = new Runnable() {
            @Override
            public void run() {
                final ColumnLayout layout = BaseLayoutManager.getOptionExerciseLayout();
                final OptionExerciseListActivity activity = OptionExerciseListActivity.this;
                // When the read-only conflict flag is set, columns are chosen through the web
                // chooser instead of the native editor.
                if (TradingControl.getInstance().getReadOnlyState().isConflictFlag()) {
                    WebAppColumnsChooserActivity.startChooser(activity, layout);
                } else {
                    ColumnsEditorActivity.startEditor(activity, layout);
                }
            }
        };

        // The page menu holds a single entry, the columns action, built on each call.
        results.add(new PageConfigMenuItem<Object>(ResourceLookup.getString(R.string.COLUMNS), PageConfigMenuItem.MenuItemType.ACTION, openColumnsEditor, null,
                "Columns"));

        return results;
    }
}
