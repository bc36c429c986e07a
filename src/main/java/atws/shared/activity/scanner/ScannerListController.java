/*
 * Drives the scanner list screen. attach links a ScannerListAdapter, whose model is a
 * ScannerListView, to the list view, the add button and an optional hint footer, and chooses an
 * Editor. Adding a scanner starts an activity with request code 1. handleResult builds a
 * LabeledPair from the returned extras, appends it through the rows presenter, saves the store and
 * opens the edit activity with request code 2. When that activity returns, the rows are refreshed
 * again. Removing is two steps: requestRemove records the row and shows dialog 24, and confirming
 * that dialog runs performRemove. saveState and restoreState keep the pending row across
 * recreation, and onPause and onResume unbind and bind the adapter.
 */
package atws.shared.activity.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.LogUtils;
import app.i18n.AppStrings;
import app.rows.Row;
import app.store.ItemGroup;
import app.store.LabeledBase;
import app.store.LabeledPair;
import app.store.ListItem;
import app.store.NamedItem;
import app.store.ParamUtils;
import app.store.RecordStore;
import app.store.SymbolFilter;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringRes;
import atws.shared.AppResources.ViewIds;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.BoundTableAdapter;
import atws.shared.ui.table.ProxyTableModel;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextProvider;
import atws.shared.util.ViewUtils;

import java.util.List;

public class ScannerListController {
    private SessionHost host;
    private Editor editor;
    private ListView listView;
    private View rootView;
    private View addButton;
    private ScannerListAdapter adapter;
    /**
     * Index of the row awaiting removal confirmation; -1 means nothing is pending.
     */
    private int rowToRemove = -1;

    public ScannerListAdapter getAdapter() {
        return adapter;
    }

    public Editor getEditor() {
        return editor;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Valid only after attach has created the adapter.
     */
    private ScannerRowsPresenter getRowsPresenter() {
        return adapter.getScannerView().getRowsPresenter();
    }

    public RecordStore getStore() {
        return ScannerSettings.getInstance();
    }

    public void attach(SessionHost sessionHost, View v) {
        host = sessionHost;
        rootView = v;
        Editor currentEditor = host.getCurrentEditor();
        // When an editor is already open, its config is reused as the table model, so the list
        // keeps the rows it already built.
        ScannerListView model = currentEditor == null ? null : currentEditor.<ScannerListView> getConfig();

        listView = (ListView) findViewById(ViewIds.scanners_list);
        addButton = findViewById(ViewIds.scanners_add_button);
        addButton.setVisibility(View.VISIBLE);

        adapter = new ScannerListAdapter(getActivity(), model);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addScanner();
            }
        });

        getActivity().registerForContextMenu(listView);

        ViewUtils.setupTableAdapter(getActivity(), listView, adapter);

        // The hint footer appears until the user taps its button. The tap stores the flag, removes
        // the footer and tells the adapter so the rows are laid out again.
        if (!UserPersistentStorage.getSettings().isGotItShown()) {
            final View footer = LayoutInflater.from(listView.getContext()).inflate(LayoutIds.scanner_footer, null);
            final Button gotItBtn = (Button) footer.findViewById(ViewIds.gotItBtn);
            gotItBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PersistentSettings s = UserPersistentStorage.getSettings();
                    if (s != null) {
                        s.setGotItShown(true);
                    }
                    listView.removeFooterView(footer);
                    getAdapter().onFooterDismissed();
                }
            });
            listView.addFooterView(footer, null, false);
        }

        // This runs after the adapter exists, because asking the host for a new editor needs the
        // adapter's ScannerListView.
        editor = currentEditor != null ? currentEditor : host.getEditor(adapter.getScannerView());
    }

    // request 1 returns a newly configured scanner, request 2 returns from editing
    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            String secondExtra = data.getStringExtra("INSTRUMENT_CODE");
            ScannerEditPresenter.FilterState filterState = (ScannerEditPresenter.FilterState) data.getParcelableExtra(ScannerEditPresenter.FilterState.FILTER_EXTRA);
            List<ListItem> entries = ScannerSettings.extractScanners(data);
            // The instrument code must name a stored group, since the found index is used directly
            // to fetch it.
            int secondIndex = ParamUtils.indexOfName(getStore().getGroups(), secondExtra);
            ItemGroup second = getStore().getGroups().get(secondIndex);
            String typeFromType = data.getStringExtra("SCANNER_TYPE_CODE");

            // The new scanner is a SymbolFilter keyed by the group id, paired with its group.
            // refreshLabel is called once the exchange and group are set, and the filter code and
            // items are set after it.
            SymbolFilter filter = new SymbolFilter(second.getId());
            LabeledPair row = new LabeledPair(filter, second);
            filter.setExchange(typeFromType);
            filter.setGroup(filterState.getName());
            row.refreshLabel();
            filter.setFilter(filterState.getCode());
            filter.setItems(entries);

            // addScanner appends the row and posts a refresh. The store is then saved and the new
            // scanner opens straight away in the edit activity.
            getRowsPresenter().addScanner(row);
            getStore().save();
            editScanner(row);
        }

        if (requestCode == 2) {
            // Returning from editing posts a rebuild of the rows, so changes made in the editor
            // show up.
            getRowsPresenter().subscribe();
        }
    }

    private Activity getActivity() {
        return host.getActivity();
    }

    private View findViewById(int id) {
        return rootView.findViewById(id);
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Header and status rows are created selected, so only scanner entries open the
                // editor. Any exception, such as a bad position or cast, is logged instead of
                // reaching the list.
                ScannerRowItem row = (ScannerRowItem) adapter.getItem(position);
                if (!row.isSelected()) {
                    editScanner(row.getItem());
                }
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
    };

    public Dialog createDialog(int id) {
        switch (id) {
            // Dialog 24 is the removal confirmation. Its confirm action runs removeRunnable; any
            // other id gets no dialog.
            case 24:
                return ViewUtils.createConfirmDialog(getActivity(),
                        ResourceLookup.getString(StringRes.ARE_YOU_SURE_TO_REMOVE_SCANNER), StringRes.REMOVE, StringRes.CANCEL, removeRunnable, null);
            default:
                return null;
        }
    }

    public void saveState(Bundle outState) {
        // The index is written only while a removal is pending; restoreState falls back to -1 when
        // it is absent.
        if (rowToRemove > -1) {
            outState.putInt("ROW_TO_REMOVE", rowToRemove);
        }
    }

    public void restoreState(Bundle in) {
        rowToRemove = in.getInt("ROW_TO_REMOVE", -1);
    }

    private final Runnable removeRunnable = new Runnable() {
        @Override
        public void run() {
            performRemove();
        }
    };

    public void onPause() {
        adapter.unbind();
    }

    public void onResume() {
        adapter.bind();
    }

    public void editScanner(LabeledBase row) {
        Intent intent = new Intent(getActivity(), ComponentLocator.getActivityClasses().getScannerEditActivity());
        // A scanner that is not enabled is a LabeledPair and sends its group id and filter group.
        // An enabled one is a NamedItem and sends its value as "BLOB" with its key as the name.
        if (!row.isEnabled()) {
            intent.putExtra("INSTRUMENT_CODE", ((LabeledPair) row).getSecond().getId());
            intent.putExtra("SCANNER_NAME", ((LabeledPair) row).getFirst().getGroup());
        } else {
            intent.putExtra("BLOB", ((NamedItem) row).getValue());
            intent.putExtra("SCANNER_NAME", ((NamedItem) row).getKey());
        }

        getActivity().startActivityForResult(intent, 2);
    }

    public void addScanner() {
        // Adding does nothing until the store's groups have loaded.
        if (ScannerSettings.getInstance().getGroups() != null) {
            Intent intent = new Intent(getActivity(), ComponentLocator.getActivityClasses().getScannerActivity());
            getActivity().startActivityForResult(intent, 1);
        }
    }

    public void requestRemove(int index) {
        rowToRemove = index;
        host.showDialog(24);
    }

    public void performRemove() {
        // The index is checked against the current row count because the list can change between
        // the request and the confirmation. For example, rowToRemove 3 with only 2 rows removes
        // nothing. Only unselected entries whose item is not enabled are removed, so headers,
        // status rows and enabled items stay.
        if (rowToRemove > -1 && adapter.getCount() > rowToRemove) {
            ScannerRowItem row = (ScannerRowItem) adapter.getItem(rowToRemove);
            if (!row.isSelected() && !row.getItem().isEnabled()) {
                getRowsPresenter().removeScanner((LabeledPair) row.getItem());
                getStore().save();
            }
        }
        // The pending index is cleared whether or not a row was removed.
        rowToRemove = -1;
    }

    public static class ScannerListAdapter extends BoundTableAdapter {
        ScannerListView getScannerView() {
            return (ScannerListView) getModel();
        }

        ScannerListAdapter(Activity a, ScannerListView model) {
            // A single column that shows each row's label under the scanner-name title.
            super(a, model, LayoutIds.scanner_row, new TableColumn[]{new ScannerColumn(AppStrings.translate(AppStrings.SCANNER_NAME), new TextProvider() {
                @Override
                public String getText(Row row) {
                    return ((ScannerRowItem) row).getLabel();
                }
            })});
        }

        @Override
        protected ProxyTableModel createModel(BoundTableAdapter adapter) {
            // The model made here is the ScannerListView, which creates and owns the rows
            // presenter used by the controller.
            return new ScannerListView(adapter);
        }

        /** The hint footer was removed from the list; the rows are laid out again without it. */
        void onFooterDismissed() {
            notifyDataSetChanged();
        }
    }
}
