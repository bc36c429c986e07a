/*
 * Supplies alert rules to a form panel: default and current rules, the selected entries with their
 * ids, and a way to reload.
 */
package atws.shared.activity.alerts;

import alerts.AlertInfo;

import java.util.List;

public interface OrderRulesData {

    void setListener(AlertFormPanel listener);

    AlertInfo getDefaultRules();

    boolean[] getSelection();

    List<Integer> getIds();

    AlertInfo getCurrentRules();

    void refresh();
}
