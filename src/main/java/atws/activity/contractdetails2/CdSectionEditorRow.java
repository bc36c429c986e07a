/*
 * A table row for choosing which contract-details sections are shown. It wraps a section id and
 * one flag that serves at once as checked, active and delete-checked state. Only optional sections
 * can change that flag. Name and key fall back to "*" and an empty string when no id is held.
 */
package atws.activity.contractdetails2;

import app.rows.BaseRow;

import atws.shared.activity.scanner.api.ScannerListItem;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.ui.table.CheckBoxColumn;

public class CdSectionEditorRow extends BaseRow implements ScannerListItem, CheckBoxColumn.CheckableRow {
    protected CdSectionWrapperId persistent;
    private boolean expanded;

    public CdSectionWrapperId getPersistent() {
        return persistent;
    }

    @Override
    public boolean isDeleteChecked() {
        return expanded;
    }

    public boolean isActive() {
        return expanded;
    }

    @Override
    public boolean isChecked() {
        return expanded;
    }

    /**
     * Checkbox and delete both follow the section's optional flag, so a required section shows no
     * usable checkbox.
     */
    @Override
    public boolean isCheckable() {
        return isDeleteAllowed();
    }

    @Override
    public boolean isDeleteAllowed() {
        return persistent.isOptional();
    }

    /**
     * Calls on required sections are ignored, so those rows keep the visibility they were built
     * with.
     */
    @Override
    public void setDeleteChecked(boolean value) {
        if (isDeleteAllowed()) {
            expanded = value;
        }
    }

    @Override
    public String getName() {
        return persistent == null ? "*" : persistent.name();
    }

    public CdSectionEditorRow(CdSectionWrapperId cd, boolean visible) {
        persistent = cd;
        expanded = visible;
    }

    public String getKey() {
        return persistent == null ? "" : persistent.getTitle();
    }

    @Override
    public String toString() {
        return "CdSectionEditorTableRow[" + getKey() + "]";
    }
}
