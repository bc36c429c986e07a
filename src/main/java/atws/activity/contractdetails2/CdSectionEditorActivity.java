/*
 * Editor screen for choosing and ordering contract-details sections, built on the base column
 * editor. loadSelection builds one row per available section, taken either from the user's saved
 * section map or from a layout restored by the base class. In the restored case, each row's
 * checkbox state comes from the flags that saveState stored under a bundle key. saveAndFinish
 * writes the rows' order and active flags back to the persistent settings and returns RESULT_OK.
 * hasChanges compares the rows against the saved map before deferring to the base check.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.LogUtils;

import atws.activity.quotes.edit.BaseColumnEditorActivity;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.ArrayRowTableAdapter;
import atws.shared.ui.table.CheckBoxColumn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class CdSectionEditorActivity extends BaseColumnEditorActivity<CdSectionEditorRow> {

    private SectionAdapter adapter;

    @Override
    protected int getTitleResource() {
        return R.string.SECTIONS;
    }

    @Override
    protected ArrayRowTableAdapter<CdSectionEditorRow> getAdapter() {
        return adapter;
    }

    @Override
    protected boolean isSelectAllEnabled() {
        return false;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.window_title_column_edit_tools;
    }

    @Override
    protected boolean showsTools() {
        return true;
    }

    @Override
    protected void loadSelection(Bundle bundle, String restoredTableLayout, String[] restoredDefaultTableLayout, boolean[] restoredSelectedItems) {
        ArrayList<CdSectionEditorRow> rows = new ArrayList();

        // With no restored layout, rows follow the saved map's iteration order and keep their
        // saved active flag; sections not available now are skipped.
        if (restoredDefaultTableLayout == null) {
            Map<CdSectionWrapperId, Boolean> availableSections = getSavedSections();
            for (CdSectionWrapperId section : availableSections.keySet()) {
                if (section.isAvailable()) {
                    rows.add(createRow(section, availableSections.get(section)));
                }
            }
        } else {
            // Restored state comes from the saved-instance bundle or, failing that, from the
            // launching intent's extras.
            if (bundle == null) bundle = getIntent().getExtras();
            boolean[] selection = null;
            // This is the key saveState writes; selection[i] is read at the same index as the
            // layout key, and with no array every row starts unchecked.
            if (bundle != null) selection = bundle.getBooleanArray("atws.selected_items");
            boolean active;
            Map<CdSectionWrapperId, Boolean> defaultSections = getDefaultSections();

            for (int i = 0; i < restoredDefaultTableLayout.length; i++) {
                String sectionKey = restoredDefaultTableLayout[i];
                // A null key adds no row.
                if (sectionKey == null) continue;

                // init active state
                active = selection == null ? false : selection[i];

                // find section by key
                for (CdSectionWrapperId section : defaultSections.keySet()) {
                    // Keys match on the enum constant name. A key with no matching available
                    // section adds no row, and the break keeps it to one row per key.
                    if (LogUtils.equalsOrBothEmpty(sectionKey, section.name()) && section.isAvailable()) {
                        rows.add(createRow(section, active));
                        break;
                    }
                }
            }
        }
        // create adapter
        adapter = new SectionAdapter(this, rows);
    }

    @Override
    protected void saveState(Bundle bundle) {
        super.saveState(bundle);
        // One flag per adapter row, in row order.
        int count = getAdapter().getCount();
        boolean[] selected = new boolean[count];
        for (int i = 0; i < count; i++) selected[i] = getAdapter().getRowAt(i).isActive();
        bundle.putBooleanArray("atws.selected_items", selected);
    }

    @Override
    protected void saveAndFinish(Intent intent) {
        // LinkedHashMap keeps the on-screen row order in the stored map.
        Map<CdSectionWrapperId, Boolean> sections = new LinkedHashMap<>();
        for (CdSectionEditorRow row : adapter.getRows()) {
            sections.put(row.getPersistent(), row.isActive());
        }
        PersistentSettings settings = UserPersistentStorage.getSettings();
        // Without user settings nothing is stored, but the activity still finishes with RESULT_OK.
        if (settings != null) settings.saveSections(sections);
        setResult(Activity.RESULT_OK, intent == null ? new Intent() : intent);
        finish();
    }

    private static class SectionAdapter extends ArrayRowTableAdapter<CdSectionEditorRow> {
        public SectionAdapter(Activity activity, ArrayList<CdSectionEditorRow> items) {
            // Each row shows a base column and a checkbox column in the column editor row layout;
            // the given rows are added to the adapter's row list in order.
            super(activity, R.layout.column_editor_row,
                    new BaseTableAdapter(),
                    new CheckBoxColumn());
            getRowList().addAll(items);
        }
    }

    private static CdSectionEditorRow createRow(CdSectionWrapperId data, boolean active) {
        return new CdSectionEditorRow(data, active);
    }

    /**
     * The available sections act as the default. Restored-layout keys are matched against them,
     * and getSavedSections falls back to them.
     */
    private Map<CdSectionWrapperId, Boolean> getDefaultSections() {
        return CdSectionWrapperId.getAvailableSections();
    }

    /**
     * Returns the default sections when there are no user settings; an empty stored map also falls
     * back to the default sections.
     */
    private Map<CdSectionWrapperId, Boolean> getSavedSections() {
        Map<CdSectionWrapperId, Boolean> sectionsStored = getDefaultSections();
        PersistentSettings settings = UserPersistentStorage.getSettings();
        if (settings != null) {
            sectionsStored = settings.getCdSectionChecks();

            if (LogUtils.isEmptyMap(sectionsStored)) {
                // build default
                sectionsStored = getDefaultSections();
            }
        }
        return sectionsStored;
    }

    /**
     * Rows are compared by position against the saved order; an id mismatch or an active flag other
     * than the saved one counts as a change.
     */
    @Override
    protected boolean hasChanges() {
        Map<CdSectionWrapperId, Boolean> defaultSections = new LinkedHashMap(getDefaultSections());
        // The result falls back to the default sections when there are no settings.
        Map<CdSectionWrapperId, Boolean> sectionsStored = getSavedSections();

        int index = 0;
        for (CdSectionWrapperId section : sectionsStored.keySet()) {
            // Unavailable sections got no row, so they are skipped to keep the index in step
            // with the rows.
            if (!section.isAvailable()) continue;
            CdSectionEditorRow row = getAdapter().getRowAt(index++);
            // check changes here
            if (!row.getPersistent().equals(section)) {
                return true;
            }
            // Example: a saved map {A=true, B=false} with rows [A checked, B checked] passes the
            // id checks but returns true at B's active check.
            if (row.isActive() != sectionsStored.get(section)) return true;
            defaultSections.remove(section);
        }
        // When every row matches the saved order and flags, the base editor's own check decides.
        return super.hasChanges();
    }

    @Override
    public void onDataChanged() {
        // nothing to do
    }
}
