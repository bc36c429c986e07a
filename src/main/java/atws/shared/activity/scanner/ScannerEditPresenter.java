/*
 * Drives the create or edit scanner screen. attach reads the host intent extras and either builds
 * a new LabeledPair from a named group or looks up an existing one in the scanner store. It then
 * fills the view with a name field, an optional exchange spinner and one text or spinner filter
 * row per combo item. The exchange spinner controls which filter rows are visible. Save sends back
 * an intent carrying a FilterState parcelable plus instrument and type codes, while saveState and
 * restoreState round-trip the same parcelable. attach must run first, because every other method
 * depends on the host, views and rows it sets.
 */
package atws.shared.activity.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import app.LogUtils;
import atws.shared.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import app.store.ComboItem;
import app.store.ItemGroup;
import app.store.LabeledBase;
import app.store.LabeledPair;
import app.store.ListItem;
import app.store.ParamUtils;
import app.store.RecordStore;
import app.store.SymbolFilter;
import app.store.TypedItem;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ScannerEditPresenter {

  private EditHost host;
  private View rootView;
  private EditText nameEdit;
  private TextView nameDisplay;
  /**
   * Wraps onSave and onCancel so they can be passed as the exit dialog's button actions.
   */
  private final Runnable saveRunnable = new Runnable() {
    @Override
    public void run() {
      onSave();
    }
  };
  private final Runnable cancelRunnable = new Runnable() {
    @Override
    public void run() {
      onCancel();
    }
  };
  /**
   * First holds the SymbolFilter being edited. Second holds the ItemGroup that defines the
   * available filters and exchanges.
   */
  private LabeledPair scanner;
  private boolean newScanner = false;
  /**
   * Null until attach creates it, so every later method that touches rows assumes attach has
   * completed.
   */
  private FilterRowList filterRows;
  /**
   * Stays null when the group has no typed items. buildResultIntent, saveState and restoreState
   * check it before use.
   */
  private Spinner exchangeSpinner;
  /**
   * Snapshot of the initial result, taken only for existing scanners. hasUnsavedChanges checks
   * newScanner first, so a null snapshot is never read for new ones.
   */
  private Intent resultIntent;

  private static RecordStore getScannerStore() {
    return ScannerSettings.getInstance();
  }

  /**
   * Order matters here. The scanner must be resolved before the name is shown, the spinner must
   * exist before rows get their initial visibility, and stored values must load before the
   * snapshot is taken.
   */
  public void attach(EditHost ctx, View myView) {
    host = ctx;
    rootView = myView;
    Bundle extras = getHostIntent().getExtras();
    newScanner = extras.getBoolean("NEW_SCANNER", false);
    applyActivityMode();
    String symbolCode = extras.getString("INSTRUMENT_CODE");
    if (newScanner) {
      // For a new scanner, INSTRUMENT_CODE is matched against group names to pick the group whose
      // filters will be offered.
      int index = ParamUtils.indexOfName((Collection) ScannerSettings.getInstance().getGroups(), symbolCode);
      ItemGroup group = ScannerSettings.getInstance().getGroups().get(index);
      String typCode = extras.getString("SCANNER_TYPE_CODE");
      scanner = new LabeledPair(new SymbolFilter(group.getCode()), group);
      // The type code from the intent is stored as the filter's exchange and is sent back as
      // SCANNER_TYPE_CODE.
      scanner.getFirst().setExchange(typCode);
    } else {
      String name = extras.getString("SCANNER_NAME");
      int foundIndex = -1;
      List<LabeledBase> scanners = getScannerStore().getVisible();
      // An empty store skips the lookup and leaves -1, so the screen cancels.
      if (scanners.size() > 0) {
        foundIndex = ParamUtils.indexOfEntry(scanners, name, symbolCode);
      }

      // When no match is found, the screen reports RESULT_CANCELED and finishes before any view is
      // bound, so nothing below runs.
      if (foundIndex < 0) {
        LogUtils.logFailure("Edit scanner not found! name=" + name + " instrument=" + symbolCode);
        setResultCode(Activity.RESULT_CANCELED);
        finishHost();
        return;
      } else {
        scanner = (LabeledPair) scanners.get(foundIndex);
      }
    }

    // A new scanner gets a generated row name. An existing one shows its filter's group as the
    // name.
    String name = newScanner ? ScannerSettings.getInstance().getRowName(scanner) : scanner.getFirst().getGroup();

    nameEdit = ((TextInputLayout) findViewById(R.id.scanner_name_edit)).getEditText();
    // Nulling nameEdit is what routes getNameText and setNameText to the read-only nameDisplay.
    if (!newScanner) {
      // existing scanners keep their name: show it read-only
      (nameEdit).setVisibility(View.GONE);
      nameEdit = null;
      nameDisplay = (TextView) findViewById(R.id.scanner_name_display);
      nameDisplay.setVisibility(View.VISIBLE);
    }

    setNameText(name);

    ViewGroup panel = (ViewGroup) findViewById(R.id.filters_panel);
    LayoutInflater inflater = LayoutInflater.from(getHostActivity());

    // The spinner is added to the panel before the filter rows, so it appears above them.
    if (scanner.getSecond().getTypedItems().size() > 0) {
      addExchangeSpinner(scanner, panel, inflater);
    }

    List<ComboItem> items = scanner.getSecond().getComboItems();
    filterRows = new FilterRowList(items, panel, inflater);
    // Sets initial row visibility from the preselected exchange. With no spinner, rows keep their
    // layout's visibility.
    if (exchangeSpinner != null) {
      filterRows.applyExchange(exchangeSpinner.getSelectedItem());
    }

    // Values are loaded first so the snapshot records the scanner's stored state. A later
    // comparison against it then detects only the user's edits.
    if (!newScanner) {
      filterRows.loadFromScanner(scanner);
      resultIntent = buildResultIntent();
    }
  }

  protected void applyActivityMode() {
    host.setActivityMode(newScanner ? R.string.CREATE_SCANNER : R.string.EDIT_SCANNER);
  }

  private Intent getHostIntent() {
    return host.getIntent();
  }

  private Activity getHostActivity() {
    return host.getActivity();
  }

  protected View findViewById(final int id) {
    return rootView.findViewById(id);
  }

  /**
   * Lists the group's typed items as exchanges and preselects the one named by the filter. The
   * spinner is disabled when there is a single choice, and each selection re-filters the rows. The
   * listener uses the filterRows field, which attach assigns right after this method returns.
   */
  private void addExchangeSpinner(final LabeledPair scanner, final ViewGroup parent, final LayoutInflater inflater) {
    View spinnerView = inflater.inflate(R.layout.labeled_dropdown_editor, null);
    exchangeSpinner = (Spinner) spinnerView.findViewById(R.id.spinner);
    ViewUtils.findTextView(spinnerView, R.id.label).setText(R.string.EXCHANGES);

    final List<TypedItem> exchanges = scanner.getSecond().getTypedItems();
    ArrayAdapter<TypedItem> adapter = new ArrayAdapter<TypedItem>(getHostActivity(), R.layout.custom_combo_text, exchanges);
    adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_unified);
    exchangeSpinner.setAdapter(adapter);
    // With only one exchange there is nothing to choose, so the spinner shows it but cannot be
    // changed.
    exchangeSpinner.setEnabled(exchanges.size() > 1);

    // If the filter's value matches no exchange name, the adapter's first entry stays selected.
    int index = ParamUtils.indexOfName((Collection) exchanges, scanner.getFirst().getFilter());
    if (index > -1) {
      exchangeSpinner.setSelection(index);
    }

    exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        filterRows.applyExchange(exchanges.get(position));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    parent.addView(spinnerView);
  }

  /**
   * Ids 22, 33 and 23 match the showErrorDialog calls in handleBackKey and validateInput. Any
   * other id yields null.
   */
  public Dialog createDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 22:
        dialog = createExitDialog();
        break;
      case 33:
        dialog = createMessageDialog(R.string.EMPTY_SCANNER_NAME);
        break;
      case 23:
        dialog = createMessageDialog(R.string.SCANNER_ALREADY_EXISTS);
        break;
    }
    return dialog;
  }

  /**
   * The three button labels are passed in order with saveRunnable, cancelRunnable and null, so
   * Discard ends the screen as cancelled.
   */
  private Dialog createExitDialog() {
    return ViewUtils.confirmDialog(
        getHostActivity(),
        ResourceLookup.getString(R.string.SCANNER_EDIT_EXIT_MESSAGE),
        R.string.SAVE,
        R.string.DISCARD,
        R.string.CANCEL,
        saveRunnable,
        cancelRunnable,
        null
    );
  }

  private Dialog createMessageDialog(final int stringRes) {
    return ViewUtils.messageDialog(getHostActivity(), stringRes, (Runnable) null);
  }

  /**
   * Parcelable snapshot of the editor's name, selected exchange code and filter bundle. It is used
   * both as the result extra and as saved instance state.
   */
  public static class FilterState implements Parcelable {
    public static String FILTER_EXTRA = "EDIT_FILTER_PARCELABLE";
    private final String name;
    private final String code;
    private final Bundle filters;

    public String getName() {
      return name;
    }

    public String getCode() {
      return code;
    }

    public Bundle getFilters() {
      return filters;
    }

    private FilterState(String name, String code, Bundle filters) {
      this.name = name;
      this.code = code;
      this.filters = filters;
    }

    /**
     * Rebuilds instances through the Parcel constructor, which must read fields in the same order
     * writeToParcel writes them: name, code, filters.
     */
    public static final Creator<FilterState> CREATOR = new Creator<FilterState>() {
      @Override
      public FilterState createFromParcel(Parcel in) {
        return new FilterState(in);
      }

      @Override
      public FilterState[] newArray(int size) {
        return new FilterState[size];
      }
    };

    public FilterState(Parcel in) {
      name = in.readString();
      code = in.readString();
      filters = in.readBundle();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(name);
      dest.writeString(code);
      dest.writeBundle(filters);
    }

    /**
     * Two states are equal when code, name and filter bundles all match as text and bundle
     * contents.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      FilterState that = (FilterState) o;

      return LogUtils.equalsText(code, that.code) && LogUtils.equalsText(name, that.name) && ViewUtils.bundlesEqual(filters, that.filters);
    }
  }

  /**
   * Builds a fresh intent on every call, so each result reflects the current view contents.
   */
  public Bundle getResultExtras() {
    return buildResultIntent().getExtras();
  }

  /**
   * Only new scanners are checked. A null, empty or blank name shows dialog 33. A name already
   * stored for the group, compared both as typed and trimmed, shows dialog 23. For example, " Top
   * " is rejected when "Top" exists, because its trimmed form matches.
   */
  public boolean validateInput() {
    String newName = getNameText();
    if (newScanner) {
      if (LogUtils.isEmpty(newName) || LogUtils.isEmpty(newName.trim())) {
        showErrorDialog(33);
        return false;
      }

      if (getScannerStore().hasRecord(newName, scanner.getSecond().getCode()) || getScannerStore().hasRecord(newName.trim(), scanner.getSecond().getCode())) {
        showErrorDialog(23);
        return false;
      }
    }
    return true;
  }

  /**
   * On invalid input the error dialog is shown and the screen stays open.
   */
  public void onSave() {
    if (validateInput()) {
      setResultWithIntent(Activity.RESULT_OK, buildResultIntent());
      finishHost();
    }
  }

  protected void setResultWithIntent(int resultCode, Intent intent) {
    getHostActivity().setResult(resultCode, intent);
  }

  protected void setResultCode(int resultCode) {
    getHostActivity().setResult(resultCode);
  }

  protected void finishHost() {
    getHostActivity().finish();
  }

  private void showErrorDialog(int id) {
    host.showDialog(id);
  }

  /**
   * Filter values come from collectAll, so spinner rows left on their default report an empty
   * string. The exchange stays null without a spinner. A new scanner's name is trimmed to match
   * the form validateInput checked.
   */
  protected Intent buildResultIntent() {
    TypedItem exchange = null;
    String exchangeCode = null;
    if (exchangeSpinner != null) {
      exchange = (TypedItem) exchangeSpinner.getSelectedItem();
      exchangeCode = exchange.getId();
    }

    Bundle filters = filterRows.collectAll(exchange);

    String name = getNameText();
    if (newScanner) {
      name = name.trim();
    }
    FilterState parcelable = new FilterState(name, exchangeCode, filters);
    SymbolFilter filter = scanner.getFirst();
    Intent intent = new Intent();
    intent.putExtra(FilterState.FILTER_EXTRA, parcelable);
    // For a new scanner these echo the group code and the type code set in attach.
    intent.putExtra("INSTRUMENT_CODE", filter.getSymbol());
    intent.putExtra("SCANNER_TYPE_CODE", filter.getExchange());
    return intent;
  }

  /**
   * Consumes the key only when it is Back and there are changes, after asking through dialog 22.
   * Otherwise it returns false so the host applies its default handling.
   */
  public boolean handleBackKey(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (hasUnsavedChanges()) {
        showErrorDialog(22);
        return true;
      }
    }
    return false;
  }

  // a new scanner always counts as changed; an existing one is compared with its initial state
  private boolean hasUnsavedChanges() {
    return newScanner || !ViewUtils.bundlesEqual(getResultExtras(), resultIntent.getExtras());
  }

  /**
   * A null bundle means a fresh start and is ignored. The parcelable is the one saveState stored
   * under the same key, so the exchange and spinner rows are matched by id.
   */
  public void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      FilterState data = savedInstanceState.getParcelable("SAVED_DATA_KEY");
      setNameText(data.getName());
      if (exchangeSpinner != null) {
        FilterRowList.selectByName(exchangeSpinner, data.getCode());
      }
      Bundle filters = data.getFilters();
      // restoreValues reads the bundle saveState built with collectFilled, whose spinner values
      // are ids, which is what setValue selects by.
      filterRows.restoreValues(filters);
    }
  }

  /**
   * Saves raw values through collectFilled and not display values, so restoreState can reselect
   * spinners by id. Rows hidden for the current exchange are not saved.
   */
  public void saveState(Bundle outState) {
    String name = getNameText();
    TypedItem exchange = (TypedItem) (exchangeSpinner == null ? null : exchangeSpinner.getSelectedItem());
    String code = exchange == null ? null : exchange.getId();
    Bundle filters = filterRows.collectFilled(exchange);
    outState.putParcelable("SAVED_DATA_KEY", new FilterState(name, code, filters));
  }

  private static String getSelectedCode(Spinner spinner) {
    // Returns the id of the selected ListItem, which is the value a spinner row reports from
    // getValue.
    return ((ListItem) spinner.getSelectedItem()).getId();
  }

  private String getNameText() {
    // Reads whichever name view attach left active: the edit field for new scanners, the display
    // for existing ones.
    return nameEdit == null ? nameDisplay.getText().toString() : nameEdit.getText().toString();
  }

  protected void setNameText(String label) {
    if (nameEdit != null) {
      nameEdit.setText(label);
    } else {
      nameDisplay.setText(label);
    }
  }

  public void onCancel() {
    setResultCode(Activity.RESULT_CANCELED);
    finishHost();
  }

  /**
   * A labeled numeric text input for one filter definition, and the base for spinner rows. The
   * constructor calls the overridable createView and bindEditView, so overrides run before any
   * subclass constructor body and must not rely on subclass fields.
   */
  private static class FilterRow {
    /**
     * Resolved once, when the class loads, from the string resources.
     */
    private static final String MILLIONS_SUFFIX = " " + ResourceLookup.getString(R.string.MILLIONS_R);
    private final ComboItem definition;
    private final View container;
    private final View editView;

    View getContainer() {
      return container;
    }

    protected View getEditView() {
      return editView;
    }

    protected ComboItem getDefinition() {
      return definition;
    }

    FilterRow(ComboItem definition, LayoutInflater inflater) {
      this.definition = definition;
      container = createView(inflater);
      String label = definition.toString();
      // capitalization values are entered in millions
      String text = label.toLowerCase().indexOf("capitalization") > -1 ? label + MILLIONS_SUFFIX : label;
      editView = bindEditView(container, text);
    }

    protected View createView(LayoutInflater inflater) {
      return inflater.inflate(R.layout.label_text_editor, null);
    }

    protected View bindEditView(View container, String labelText) {
      TextInputLayout inputLayout = (TextInputLayout) container.findViewById(R.id.edit_text);
      // Accepts decimal numbers and shows a Done action on the keyboard.
      inputLayout.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      inputLayout.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
      inputLayout.setHint(labelText);
      return inputLayout.getEditText();
    }

    void updateVisibility(TypedItem exchange) {
      // GONE also removes the row from the layout, so hidden filters leave no gap.
      int visibility = ScannerSettings.getInstance().isApplicable(exchange, definition) ? View.VISIBLE : View.GONE;
      container.setVisibility(visibility);
    }

    String getValue() {
      return readText();
    }

    /**
     * For text rows, getValue, readText and getDisplayValue all return the raw text. Spinner rows
     * override each of them differently.
     */
    String readText() {
      return ((TextView) getEditView()).getText().toString();
    }

    void setValue(String value) {
      ((TextView) getEditView()).setText(value);
    }

    /**
     * Text rows restore stored values the same way as restored state. Spinner rows need different
     * matching.
     */
    void setStoredValue(String text) {
      ((TextView) getEditView()).setText(text);
    }

    String getDisplayValue() {
      return readText();
    }
  }

  /**
   * Used when a definition has legs. Each leg becomes a spinner option, and the definition's
   * default index is preselected.
   */
  private static class SpinnerFilterRow extends FilterRow {

    SpinnerFilterRow(ComboItem definition, LayoutInflater inflater) {
      super(definition, inflater);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
      return inflater.inflate(R.layout.labeled_dropdown_editor, null);
    }

    @Override
    protected View bindEditView(View container, String labelText) {
      Spinner spinner = (Spinner) container.findViewById(R.id.spinner);
      ArrayAdapter<ListItem> adapter = new ArrayAdapter<ListItem>(container.getContext(), R.layout.custom_combo_text, getDefinition().getLegs());
      adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_unified);
      spinner.setAdapter(adapter);
      spinner.setSelection(getDefinition().getDefaultIndex());
      TextView textView = (TextView) container.findViewById(R.id.label);
      textView.setText(labelText);
      return spinner;
    }

    @Override
    String getValue() {
      // Reports the selected leg's id, while readText reports its label.
      return getSelectedCode((Spinner) getEditView());
    }

    @Override
    String readText() {
      return ((ListItem) ((Spinner) getEditView()).getSelectedItem()).getLabel();
    }

    @Override
    void setValue(String value) {
      // Restored state holds ids, so matching here is by id only.
      FilterRowList.selectByName((Spinner) getEditView(), value);
    }

    // the default selection is reported as an empty value
    @Override
    String getDisplayValue() {
      Spinner spinner = (Spinner) getEditView();
      String value;
      if (spinner.getSelectedItemPosition() == getDefinition().getDefaultIndex()) {
        value = "";
      } else {
        ListItem selected = (ListItem)spinner.getSelectedItem();
        // Otherwise it sends the leg's id, falling back to its label when the id is empty.
        value = LogUtils.isEmpty(selected.getId()) ? selected.getLabel() : selected.getId();
      }
      return value;
    }

    @Override
    void setStoredValue(String text) {
      // Stored scanner values come from item labels in loadFromScanner, so matching accepts either
      // a leg label or an id.
      FilterRowList.selectByLabel((Spinner) getEditView(), text);
    }
  }

  /**
   * Keeps one row per combo item, in definition order. Each row's view is appended to the panel in
   * that same order.
   */
  private static class FilterRowList extends LinkedList<FilterRow> {
    private FilterRowList(List<ComboItem> rows, ViewGroup parent, LayoutInflater inflater) {
      for (ComboItem item : rows) {
        FilterRow filterRow = createRow(item, inflater);
        add(filterRow);
        parent.addView(filterRow.getContainer());
      }
    }

    private static FilterRow createRow(ComboItem item, LayoutInflater inflater) {
      FilterRow filterRow;
      // A definition with legs becomes a dropdown, and one without legs becomes a numeric text
      // field.
      if (item.getLegs() != null) {
        filterRow = new SpinnerFilterRow(item, inflater);
      } else {
        filterRow = new FilterRow(item, inflater);
      }
      return filterRow;
    }

    void applyExchange(Object item) {
      for (FilterRow row : this) {
        row.updateVisibility((TypedItem) item);
      }
    }

    /**
     * Maps each applicable row's definition key to its raw value: the id for spinner rows and the
     * text for text rows. Rows not applicable to the exchange are left out.
     */
    Bundle collectFilled(TypedItem exchange) {
      Bundle filters;
      filters = new Bundle();
      for (FilterRow row : this) {
        if (getScannerStore().isApplicable(exchange, row.getDefinition())) {
          ComboItem def = row.getDefinition();
          String value = def.getLegs() != null ? row.getValue() : row.readText();
          filters.putString(def.getKey(), value);
        }
      }
      return filters;
    }

    /**
     * Like collectFilled, but it uses display values, so untouched spinner rows report an empty
     * string. Both the result and the unsaved-change snapshot use this form, which keeps them
     * comparable.
     */
    Bundle collectAll(TypedItem exchange) {
      Bundle filters;
      filters = new Bundle();
      for (FilterRow row : this) {
        ComboItem def = row.getDefinition();
        if (getScannerStore().isApplicable(exchange, def)) {
          String value = row.getDisplayValue();
          filters.putString(def.getKey(), value);
        }
      }
      return filters;
    }

    /**
     * Keys missing from the bundle leave their rows unchanged.
     */
    void restoreValues(Bundle filters) {
      for (FilterRow row : this) {
        String value = filters.getString(row.getDefinition().getKey());
        if (value != null) {
          row.setValue(value);
        }
      }
    }

    /**
     * Turns the filter's items into a map from id to label, and the row keys are then looked up in
     * it. If two items share an id, the later one wins.
     */
    void loadFromScanner(LabeledPair scanner) {
      List<ListItem> items = scanner.getFirst().getItems();
      Bundle data = new Bundle(items.size());
      for (ListItem item : items) {
        data.putString(item.getId(), item.getLabel());
      }
      for (FilterRow row : this) {
        String value = data.getString(row.getDefinition().getKey());
        if (value != null) {
          row.setStoredValue(value);
        }
      }
    }

    /**
     * Selects the first entry whose id matches. With no match, the current selection stays.
     */
    static void selectByName(Spinner spinner, String value) {
      SpinnerAdapter ddAdapter = spinner.getAdapter();
      int len = ddAdapter.getCount();
      for (int i = 0; i < len; i++) {
        ListItem item = (ListItem) ddAdapter.getItem(i);
        if (LogUtils.equalsText(item.getId(), value)) {
          spinner.setSelection(i);
          break;
        }
      }
    }

    /**
     * Selects the first entry whose label or id matches. With no match, the current selection
     * stays.
     */
    static void selectByLabel(Spinner spinner, String value) {
      SpinnerAdapter ddAdapter = spinner.getAdapter();
      int len = ddAdapter.getCount();
      for (int i = 0; i < len; i++) {
        ListItem item = (ListItem) ddAdapter.getItem(i);
        if (LogUtils.equalsText(item.getLabel(), value) || LogUtils.equalsText(item.getId(), value)) {
          spinner.setSelection(i);
          break;
        }
      }
    }
  }
}
