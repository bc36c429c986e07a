package atws.activity.combo.chainsettings;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.LogUtils;

import atws.app.R;
import atws.shared.util.ViewUtils;

/**
 * Represents ComboBox Chain settings app options tab.
 */
public class ChainSettingsTab {
    /**
     * When linked, all sections act as one group: selecting in one clears the others.
     */
    private final boolean linked;
    private final int tabId;
    private final int layoutRes;
    private final ChainSettingsSection[] sections;
    private ViewGroup view;

    public int getTabId() {
        return tabId;
    }

    public ViewGroup getView() {
        return view;
    }

    public ChainSettingsSection[] getSections() {
        return sections;
    }

    public ChainSettingsTab(int name, boolean linked, ChainSettingsSection section) {
        this(name, R.layout.chain_settings_base_tab, linked, section);
    }

    public ChainSettingsTab(int name, int layoutRes, boolean linked, ChainSettingsSection ... sections) {
        tabId = name;
        this.layoutRes = layoutRes;
        this.linked = linked;
        this.sections = sections;
    }

    /**
     * Each section looks up its own container in this layout, so binding must follow inflating.
     */
    public ViewGroup inflate(Context ctx) {
        view = (ViewGroup) LayoutInflater.from(ctx).inflate(layoutRes, null, false);
        for (ChainSettingsSection section : sections) {
            section.bindTo(view, this);
        }
        return view;
    }

    public boolean hasSection(String name) {
        boolean rv = false;
        for (ChainSettingsSection section : sections) {
            if (LogUtils.sameText(section.getName(), name)) {
                rv = true;
                break;
            }
        }
        return rv;
    }

    /**
     * Deselects rows before a new selection: all sections when the tab is linked, otherwise only the given section.
     *
     * @param section selected section.
     * @param commitPending true to clear pending values of the deselected sections too.
     */
    public void selectSection(ChainSettingsSection section, boolean commitPending) {
        if (linked) {
            for (ChainSettingsSection aSection : sections) {
                aSection.deselectAll();
                if (commitPending) {
                    aSection.clearPending();
                }
            }
        } else {
            section.deselectAll();
            if (commitPending) {
                section.clearPending();
            }
        }
    }

    /**
     * Commits pending value of current or first section in group if pending value is found.
     *
     * @param section if this tab isn't linked the pending value of this section is committed.
     *                When linked sections are iterated in given order until pending is found and committed.
     */
    public void commitSection(ChainSettingsSection section) {
        // Sections are tried in order; the first with a pending value restores it and stops the
        // rest.
        if (linked) {
            for (ChainSettingsSection tabSection : sections) {
                if (tabSection.commitPending()) {
                    break;
                }
            }
        } else {
            // A null section is ignored in the unlinked case.
            if (section != null) {
                section.commitPending();
            }
        }
    }

    public void refreshSections() {
        for (ChainSettingsSection aSection : sections) {
            aSection.refreshRows();
        }
    }


    public void commitEdits() {
        for (ChainSettingsSection section : sections) {
            section.commitEdit();
        }
    }

    /**
     * Scrolls the tab view to the selected row of the first section which has one.
     */
    public void scrollToSelected() {
        for (ChainSettingsSection section : sections) {
            ChainSettingRow row = section.getSelectedRow();
            if (row == null) {
                continue;
            }
            ViewGroup rowView = row.getRow();

            if (getView() != null && rowView != null) {
                Point scrollStops = new Point();
                ViewUtils.scrollToChild(getView(), rowView.getParent(), rowView, scrollStops);
                // The horizontal scroll is always reset to zero.
                getView().scrollTo(0, scrollStops.y);
            } else {
                LogUtils.logFailure("ChainSettingsTab.navigateToSelectedRow has been called before the UI is initialized!");
            }
            break;
        }
    }
}
