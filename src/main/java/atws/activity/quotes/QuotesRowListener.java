/*
 * Handles quote row updates for the bound quotes fragment. Once a row's record has a data
 * availability code, a streaming session refreshes the fragment's subscription flags and the row's
 * listener is removed. For delayed or frozen data with a known security type and exchange, a
 * logged-in session also pushes that pair into the fragment's history when nothing is stored for
 * it yet.
 */
package atws.activity.quotes;

import app.LogUtils;
import app.store.ListItem;
import atws.app.SessionClient;
import atws.shared.activity.quotes.QuotesTableRow;
import atws.shared.activity.quotes.RowListener;
import atws.shared.persistent.PersistentStorageImpl;
import pricing.MarketDataAvailability;

public class QuotesRowListener implements RowListener {

  private BaseQuotesFragment fragment;

  QuotesRowListener(BaseQuotesFragment h) {
    this.fragment = h;
  }

  public void setFragment(BaseQuotesFragment fragment) {
    this.fragment = fragment;
  }

  private Runnable refreshRunnable = new Runnable() {
    @Override
    public void run() {
      // The fragment may be cleared by setFragment(null) before this posted runnable runs.
      if (fragment != null) {
        fragment.updateSubscriptionFlags();
      }
    }
  };

  @Override
  public void onRowUpdated( final QuotesTableRow row) {
    String dataAvailability = row.getRecord().getDataCode();
    // With no code yet, the row keeps this listener and is handled again on its next update.
    if (dataAvailability != null) {
      if (SessionClient.configureLoginMonitor().isStreaming() && fragment != null) {
        fragment.getActivity().runOnUiThread(refreshRunnable);
      }
      if (MarketDataAvailability.isDelayedOrFrozen(dataAvailability)) {
        final String secType = row.getQuoteItem().getSecType();
        final String exchange = row.getQuoteItem().getExchangeName();
        if (LogUtils.isNotEmpty(secType) && LogUtils.isNotEmpty(exchange)) {
          row.clearListener();
          if (SessionClient.configureLoginMonitor().isLoggedInSession() && PersistentStorageImpl.getInstance().findStored(secType, exchange) == null) {
            if (fragment != null) {
              fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  fragment.pushHistory(row.getPageName(), new ListItem(exchange, secType));
                }
              });
            }
          }
        }
      } else {
        row.clearListener();
      }
    }
  }

  @Override
  public void onUpdateRequested() {
    if (fragment != null) {
      fragment.refreshVisibleRows();
    }
  }

}
