/*
 * Receives a built spread list, or a message wrapped as a ContractSelection with its flags.
 */
package atws.shared.futurespread;

import java.util.List;

import atws.shared.activity.options.ContractSelection;

public interface FutureSpreadUpdateListener {

    void onSpreadsLoaded(List<ListItem> spreads);
    void onMessage(ContractSelection contractSelection, boolean isError, boolean autoUpdate);
}
