/*
 * Callbacks an implementer receives for loading changes, loaded quotes, key changes, list updates,
 * selected contracts, disconnection and errors, plus requests to show, add a child item and get a
 * price ladder.
 */
package atws.shared.activity.options;

import app.quote.QuotePersistentItem;

import java.util.ArrayList;
import java.util.List;

import contract.ResponseBase;

public interface SelectionListener {

    void getPriceLadder();

    public void onDisconnected();

    void onShow();

    void onLoadingChanged(boolean loading);

    void onQuotesLoaded(List<QuotePersistentItem> item);

    void onKeyChanged(String key, String value);

    void onContractsSelected(ContractSelection[] selections);

    void onError(String errorMessage);

    void addChild(ContractSelection item);

    void onListUpdated(String key, ArrayList<ResponseBase> items);
}
