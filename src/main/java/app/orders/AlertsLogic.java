/*
 * Feeds alert rows into the shared update path of AbstractOrdersLogic. The cache is an
 * AlertManager created by the scheduler, subscribe hands it the current account and the change
 * listener, and rows are always ordered by their report timestamps through DateComparator. A
 * repeat subscribe for the account the feed already has pending is skipped, and replaced rows
 * never count as changed.
 */
package app.orders;

import app.BaseDataRecord;
import app.DateUtils;
import app.ElementComparator;
import app.Filter;
import app.LogUtils;
import app.SnapshotCache;
import app.allocation.Account;
import app.order.OrderReport;
import app.rows.Row;
import app.rows.RowList;
import app.rows.RowModel;
import alerts.AlertManager;

import java.util.Calendar;
import java.util.Date;

public class AlertsLogic extends AbstractOrdersLogic {
  /**
   * Static, so every instance shares this comparator and its Calendar.
   */
  private static final ElementComparator dateComparator = new DateComparator();
  private final AlertManager alertsFeed = getScheduler().createDataHolder();
  private AlertItem placeholder = new AlertItem(null, null);

  public AlertsLogic(RowModel dataSource, OrdersHost host) {
    super(dataSource, host);
    placeholder.setExpanded(true);
  }

  @Override
  protected ElementComparator createComparator(RowList items) {
    return dateComparator;
  }

  @Override
  protected SnapshotCache getCollection() {
    return alertsFeed;
  }

  @Override
  protected void prepareItems(RowList items) {}

  @Override
  protected void finishItems(RowList items) {}

  @Override
  public void subscribe() {
    super.subscribe();
    Account account = getScheduler().getAccount();
    // A match between the current account and the feed's pending request means a subscription for
    // it is already under way, so the rows are kept.
    boolean alreadySubscribed = LogUtils.isSameValue(account, alertsFeed.getPendingRequest());
    if (alreadySubscribed) {
      LogUtils.logValue(String.format("AlertsLogic.subscribeData: don't resubscribe since already subscribed to %s", account), true);
    } else {
      // Clearing is posted to the host and so may run after the feed subscription below has
      // started.
      host.post(new Runnable() {
        @Override
        public void run() {
          getDataSource().setText(getDataSource().getSubtitle());
          getDataSource().clearRows();
        }
      });
      // With no current account the rows are still cleared but no feed subscription starts.
      if (account != null) {
        alertsFeed.subscribe(account, getChangeListener());
      }
    }
  }

  @Override
  public void unsubscribe() {
    super.unsubscribe();
    if (alertsFeed != null) {
      alertsFeed.unsubscribe();
    }
  }

  @Override
  public int indexOf(final Object id) {
    // Rows match by record id, with the row's id as the receiver of equals, so every row must
    // carry a report with a non-null id.
    return getDataSource().getRowList().indexWhere(new Filter() {
      @Override
      public boolean accept(Object data) {
        ListItem item = (ListItem) data;
        return item.getItem().getRecordId().equals(id);
      }
    });
  }

  @Override
  protected boolean isItemChanged(BaseDataRecord data, Row view) {
    // Replaced rows never mark the list changed, so updates to existing alerts neither resort nor
    // trigger notifyAdded.
    return false;
  }


  private static class DateComparator implements ElementComparator {
    private final Calendar calendar = Calendar.getInstance();

    @Override
    public int compare(Object o1, Object o2) {
      // A left row without a report sorts first, even against another such row; a right row
      // without one sorts after any left row that has a report.
      int result = -1;
      OrderReport item1 = ((ListItem) o1).getItem();
      if (item1 != null) {
        OrderReport item2 = ((ListItem) o2).getItem();
        if (item2 == null) {
          result = 1;
        } else {
          Date date1 = null;
          try {
            date1 = DateUtils.parseDate(item1.getTimestamp(), calendar);
          } catch (Exception ignored) { }
          Date date2 = null;
          try {
            date2 = DateUtils.parseDate(item2.getTimestamp(), calendar);
          } catch (Exception ignored) { }
          // Missing or unparsable timestamps count as time 0 and sort before dated alerts, oldest
          // first; for example times 5000 and 3000 give 1, putting the 3000 row first.
          long time1 = date1 != null ? date1.getTime() : 0;
          long time2 = date2 != null ? date2.getTime() : 0;
          if (time1 < time2) {
            result = -1;
          } else if (time1 == time2) {
            result = 0;
          } else {
            result = 1;
          }
        }
      }
      return result;
    }

  }
}
