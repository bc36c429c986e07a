package atws.activity.combo.chainsettings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;

/**
 * Class for ComboBox Chain settings app options section. Can be referenced as tab or section.
 */
public class ChainSettingsSection {

    private final String m_name;
    private final int m_titleRes;
    private final Activity m_activity;
    private final ChainSettingRow[] m_rows;
    private final int m_containerId;
    private final boolean m_multiSelect;
    private ViewGroup m_sectionView;
    private ChainSettingsTab m_listener;
    private boolean m_attached;
    private String m_pendingValue;

    public String getName() {
        return m_name;
    }

    /**
     * Only the first selected row is checked; a section with no selection counts as complete.
     */
    public boolean isComplete() {
        boolean rv = true;
        for (ChainSettingRow row : m_rows) {
            if (row.isSelected()) {
                // A selected row needs a non-empty, valid detail.
                rv = LogUtils.isNotEmpty(row.getDetail()) && row.isValueValid();
                break;
            }
        }
        return rv;
    }

    public boolean isMultiSelect() {
        return m_multiSelect;
    }

    /**
     * Creates container single section: specifies single container section only for sections which doesn't have
     * containers set. in this case whole tab layout will be used as a section layout.
     *
     * @see ChainSettingsSection#ChainSettingsSection(android.app.Activity, String, boolean, int, int, ChainSettingRow[])
     */
    ChainSettingsSection(Activity activity, String name, boolean isMultiSelect, ChainSettingRow[] rows) {
        // Integer.MAX_VALUE marks "no title" and "no container", so the whole tab layout is the
        // section view.
        this(activity, name, isMultiSelect, Integer.MAX_VALUE, Integer.MAX_VALUE, rows);
    }

    /**
     * @param title title resource.
     */
    ChainSettingsSection(Activity activity, String name, boolean isMultiSelect, int title, int containerId,
            ChainSettingRow[] rows) {
        m_name = name;
        m_titleRes = title;
        m_containerId = containerId;
        m_rows = rows;
        m_activity = activity;
        m_multiSelect = isMultiSelect;
    }


    /**
     * Must run before user interaction; until then selection does not reach the tab and rows have
     * no views.
     */
    public void bindTo(ViewGroup parent, ChainSettingsTab tab) {
        m_listener = tab;
        // With no container id the parent itself holds the title and rows.
        m_sectionView = m_containerId != Integer.MAX_VALUE
                        ? (ViewGroup) parent.findViewById(m_containerId)
                        : parent;

        TextView tv = (TextView) m_sectionView.findViewById(R.id.title);
        if (tv != null && m_titleRes != Integer.MAX_VALUE) {
            tv.setText(m_titleRes);
        }

        LinearLayout groupLayout = (LinearLayout) m_sectionView.findViewById(R.id.rows);
        for (ChainSettingRow row : m_rows) {
            View rowView = row.createView(m_activity, this);
            groupLayout.addView(rowView);
        }
        // Set last so selection made while building rows is not reported to the tab.
        m_attached = true;
    }

    public String getSelectedValue() {
        String rv = null;
        ChainSettingRow row = getSelectedRow();
        // An invalid detail makes the section report no value even when a row is selected.
        if (row != null && row.isValueValid()) {
            rv = row.getDetail();
        }

        return rv;
    }

    public ChainSettingRow getSelectedRow() {
        ChainSettingRow rv = null;
        for (ChainSettingRow row : m_rows) {
            if (row.isSelected()) {
                rv = row;
                break;
            }
        }
        return rv;
    }


    /**
     * Sets value and detail if they are not null. Used  to propagate filter values to this section.
     *
     * @param value  row value we want to select. if null then row selected will be ignore.
     * @param detail row detail value to set. if null value is ignored.
     */
    public void applyValue(String value, String detail) {
        // An empty value is handled like a null one, and only the detail goes to the editable row.
        if (LogUtils.isNotEmpty(value)) {
            ChainSettingRow rowToBindToDetail = null;
            ChainSettingRow rowForCheckBox = null;
            boolean valueFound = false;
            for (ChainSettingRow row : m_rows) {
                if (row.isDetailed()) {
                    // The last detailed and last checkbox row win if there are several.
                    rowToBindToDetail = row;
                }

                if (row.isCheckBoxRow()) {
                    rowForCheckBox = row;
                }

                if (LogUtils.sameText(value, row.getValue())) {
                    setRowValue(row, value);
                    valueFound = true;
                }
            }

            if (rowToBindToDetail != null) {
                if (valueFound) {
                    rowToBindToDetail.setDetail(detail);
                } else {
                    // A value matching no row is typed into the detailed row.
                    setRowValue(rowToBindToDetail, value);
                }
            }

            // An unmatched value goes to the checkbox row, where selectRow reads it as "true" or
            // "false".
            if (rowForCheckBox != null && !valueFound) {
                setRowValue(rowForCheckBox, value);
            }

        } else if (LogUtils.isNotEmpty(detail)) {
            ChainSettingRow editableRow = getEditableRow();
            if (editableRow != null) {
                editableRow.setDetail(detail);
            }
        }

    }

    public void deselectAll() {
        for (ChainSettingRow row : m_rows) {
            row.setSelected(false);
        }
    }

    public void clearPending() {
        m_pendingValue = null;
    }

    public void refreshRows() {
        for (ChainSettingRow row : m_rows) {
            row.refresh();
        }
    }

    /**
     * Sets new detail for specified row. If the detail is valid the row gets selected, otherwise the tab is asked to
     * commit pending values.
     *
     * @param row    row to update.
     * @param detail string to set detail to.
     */
    public void setRowValue(ChainSettingRow row, String detail) {
        row.setDetail(detail);
        if (LogUtils.isNotEmpty(detail) && row.isValid(detail)) {
            selectRow(row, true);
            // Remembered so the tab can restore this selection after a later invalid edit.
            m_pendingValue = detail;
            if (m_attached) {
                if (!row.isDetailed()) {
                    row.getFocusRequester().requestFocus();  // just to remove focus from row if any;
                }
            }
        } else {
            // An empty or invalid detail falls back to the last good pending value.
            m_listener.commitSection(this);
        }
    }

    /**
     * Tries to find previously selected pending row if any and updates its value.
     *
     * @return false if unable to find such row, otherwise true
     */
    public boolean commitPending() {
        // Returns true when a row was found and restored, and false otherwise.
        boolean rv = true;
        ChainSettingRow row = findRowByPending();
        if (row != null) {
            // Restores the detail that was last accepted, replacing the invalid text.
            row.setDetail(m_pendingValue);
            selectRow(row, true);
            if (m_attached) {
                if (!row.isDetailed()) {
                    row.getFocusRequester().requestFocus();  // just to remove focus from row if any;
                }
            }
        } else {
            rv = false;
        }
        return rv;
    }

    /**
     * Sets row selected and reports the selection to the tab listener.
     *
     * @param row      row to select.
     * @param selected passed to the tab; true also clears pending values.
     */
    public void selectRow(ChainSettingRow row, boolean selected) {
        if (m_attached) {
            m_listener.selectSection(this, selected);
        }
        if (row.isCheckBoxRow()) {
            // A checkbox row is selected only when its detail reads "true".
            row.setSelected(Boolean.parseBoolean(row.getDetail()));
        } else {
            row.setSelected(true);
        }
        if (m_attached) {
            m_listener.refreshSections();
        }
    }

    public void commitEdit() {
        ChainSettingRow row = getEditableRow(); // assume there could be only one.
        if (row != null && row.isSelected()) {
            setRowValue(row, row.getValueEditor().getText().toString());
        }
    }

    public ChainSettingRow getEditableRow() {
        ChainSettingRow rv = null;
        for (ChainSettingRow row : m_rows) {
            if (row.isDetailed()) {
                rv = row;
                break;
            }
        }
        return rv;
    }



    /**
     * Finds row whose detail matches the pending value, otherwise falls back to the detailed row.
     */
    private ChainSettingRow findRowByPending() {
        ChainSettingRow match = null;
        // With no pending value nothing is returned, not even the detailed row.
        if (!LogUtils.isEmpty(m_pendingValue)) {
            ChainSettingRow detailRow = null;
            for (ChainSettingRow row : m_rows) {
                if (row.isDetailed()) {
                    detailRow = row;
                }

                // The first row whose detail matches wins and stops the scan, so the fallback is
                // only the detailed row seen before it.
                if (LogUtils.sameText(row.getDetail(), m_pendingValue)) {
                    match = row;
                    break;
                }
            }
            if (match == null) {
                match = detailRow;
            }
        }
        return match;
    }
}
