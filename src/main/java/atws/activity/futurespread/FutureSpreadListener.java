/*
 * Carries subscription updates to the single activity it was created with: loaded spreads go to
 * showContracts, and the result of a submitted spread is routed by onMessage. The controller
 * creates a new instance each time an activity is bound.
 */
package atws.activity.futurespread;

import android.app.Activity;

import atws.shared.bulletin.BulletinHost;
import atws.shared.activity.options.ContractSelection;
import atws.shared.app2.ComponentLocator;
import atws.shared.futurespread.FutureSpreadUpdateListener;
import atws.shared.futurespread.ListItem;

import app.quote.QuotePersistentItem;

import java.util.ArrayList;
import java.util.List;

public class FutureSpreadListener implements FutureSpreadUpdateListener {

    /**
     * Fixed at construction. When the activity changes, the controller replaces the whole listener
     * rather than this field.
     */
    private final FutureSpreadActivity activity;

    public FutureSpreadListener(FutureSpreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSpreadsLoaded(List<ListItem> spreadswapcontracts) {
        activity.showContracts(spreadswapcontracts);
    }

    public void showExchangeChoices(List<QuotePersistentItem> contracts) {
        activity.showExchangeChoices(contracts);
    }

    public void openContractDetails(ContractSelection selection) {
        activity.openContractDetails(selection);
    }

    @Override
    public void onMessage(ContractSelection selection, boolean bulletinPanelVisible, boolean isLinkedActivity) {
        if (bulletinPanelVisible) {
            if (activity != null && isLinkedActivity) {
                final BulletinHost bulletinHost = ComponentLocator.getBulletinHost();
                if (bulletinHost != null) {
                    bulletinHost.addContract(selection);
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else {
                    List<QuotePersistentItem> contacts = new ArrayList<>();
                    contacts.add(selection.getQuoteItem());
                    showExchangeChoices(contacts);
                }
            } else if (activity != null) {
                List<QuotePersistentItem> contacts = new ArrayList<>();
                contacts.add(selection.getQuoteItem());
                showExchangeChoices(contacts);
            }
        } else {
            openContractDetails(selection);
        }
    }
}
