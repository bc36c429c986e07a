/*
 * Base for live-order lists fed by a LiveOrdersProcessor chosen by scope. subscribe clears the
 * rows through the host, picks the explicit account or else the scheduler's current one, fetches
 * the feed for the scope again and calls applyAccount. There each subclass subscribes the feed
 * with the symbol, active flag, column mask, ids, change listener and tag held here. Sorting
 * depends on the type given at construction, and unsubscribe releases the feed by tag.
 */
package app.orders;

import app.BaseDataRecord;
import app.ElementComparator;
import app.Filter;
import app.LogUtils;
import app.SnapshotCache;
import app.SortOrderFactory;
import app.allocation.Account;
import app.order.LiveOrdersProcessor;
import app.order.OrderReport;
import app.order.OrderStatusUtils;
import app.rows.Row;
import app.rows.RowList;
import app.rows.RowModel;
import marketdata.ColumnIds;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public abstract class OrdersLogic extends AbstractOrdersLogic {
  public static int TYPE_DEFAULT = 0;
  public static int TYPE_BY_DATE = 1;
  public static int TYPE_BY_PRICE = 2;

  /**
   * Used for TYPE_BY_DATE; timestamps are parsed as longs, so "250" sorts before "1700" unlike a
   * text comparison, and a non-numeric timestamp throws NumberFormatException out of the sort.
   */
  private final static ElementComparator numericComparator = new ElementComparator() {
    @Override
    public int compare(Object o1, Object o2) {
      OrderReport item1 = ((ListItem) o1).getItem();
      OrderReport item2 = ((ListItem) o2).getItem();
      long time1 = Long.parseLong(item1.getTimestamp());
      long time2 = Long.parseLong(item2.getTimestamp());
      return time1 == time2 ? 0 : time1 < time2 ? -1 : 1;
    }
  };
  private final int type;
  private final String accountKey;
  private final String tag;
  private LiveOrdersProcessor feed;
  private String symbol;
  private boolean active;
  /**
   * When false, refresh clears the rows without unsubscribing.
   */
  private boolean autoSubscribe = true;
  private List<Integer> ids;
  private long bitmask;
  /**
   * Set through setAccount; when non-null it overrides the scheduler's current account in
   * subscribe.
   */
  private Account account;

  /**
   * The long tag argument seeds the column bit mask, source becomes the tag passed to the feed and
   * to unsubscribe, and scope selects the feed.
   */
  OrdersLogic(RowModel dataSource, OrdersHost host, long tag, List<Integer> data, int format, String source, String scope) {
    super(dataSource, host);
    accountKey = scope;
    feed = getScheduler().getLiveOrders(scope);
    ids = data;
    bitmask = tag;
    type = format;
    this.tag = source;
  }

  OrdersLogic(RowModel dataSource, OrdersHost host, long tag, List<Integer> data, int format, String source) {
    // Uses a fixed string as the tag and passes its last argument on as the scope.
    this(dataSource, host, tag, data, format, "c\u001eo", source);
  }

  @Override
  public boolean isAutoSubscribe() {
    return autoSubscribe;
  }

  public boolean isActive() {
    return active;
  }

  public void setSymbol(String s) {
    symbol = s;
  }

  public void setActive(boolean flag) {
    active = flag;
  }

  public void setAutoSubscribe(boolean flag) {
    autoSubscribe = flag;
  }

  public void setAccount(Account value) {
    account = value;
  }

  protected LiveOrdersProcessor getFeed() {
    return feed;
  }

  protected String getSymbol() {
    return symbol;
  }

  protected List<Integer> getIds() {
    return ids;
  }

  protected long getFlags() {
    return bitmask;
  }

  protected String getTag() {
    return tag;
  }

  @Override
  protected SnapshotCache getCollection() {
    return feed;
  }

  @Override
  protected ElementComparator createComparator(RowList items) {
    ElementComparator comparator = null;
    // TYPE_DEFAULT, or any other value, gives null, so updateItems leaves the rows unsorted.
    if (type == TYPE_BY_DATE) {
      comparator = numericComparator;
    } else if (type == TYPE_BY_PRICE) {
      comparator = SortOrderFactory.createComparator(items);
    }
    return comparator;
  }

  public abstract void applyAccount(Account account);

  public boolean updateIds(List<Integer> modifiedIds) {
    // The old ids are copied before the swap so the result compares the previous contents with the
    // new list; the new ids reach the feed only at the next applyAccount.
    ArrayList<Integer> previousIds = new ArrayList<Integer>(ids);
    ids = modifiedIds;
    return ColumnIds.collectionsDiffer(previousIds, ids);
  }

  public void addFlags(List<Integer> modifiedRequiredFlags) {
    // Bits are only ever set here, and the mask reaches the feed at the next subscribe.
    if (!LogUtils.isEmptyList(modifiedRequiredFlags)) {
      Iterator<Integer> it = modifiedRequiredFlags.iterator();
      while (it.hasNext()) {
        Integer columnId = it.next();
        // The shift is done in long, so each id sets its own bit of the long
        // mask.
        bitmask |= 1L << columnId;
      }
    }
  }

  @Override
  public void subscribe() {
    super.subscribe();
    runOnUi(new Runnable() {
      @Override
      public void run() {
        getDataSource().setText(getDataSource().getSubtitle());
        getDataSource().clearRows();
      }
    });
    // With neither an explicit nor a current account the rows are still cleared but no
    // subscription is made.
    Account current = account;
    if (current == null) {
      current = getScheduler().getAccount();
    }
    if (current != null) {
      // Fetching the feed again on each subscribe means getCollection and unsubscribe use the
      // latest one for the scope.
      feed = getScheduler().getLiveOrders(accountKey);
      applyAccount(current);
    }
  }

  @Override
  public void unsubscribe() {
    super.unsubscribe();
    if (feed != null) {
      feed.unsubscribe(getTag());
    }
  }

  @Override
  public int indexOf(final Object id) {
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
    boolean changed = false;
    // Only ListItem rows with OrderReport data are compared; any other pairing counts as
    // unchanged.
    if (view instanceof ListItem && data instanceof OrderReport) {
      ListItem v = (ListItem) view;
      OrderReport item = (OrderReport) data;
      if (!LogUtils.isSameValue(item.getSequenceNumber(), v.getAsk())) {
        changed = true;
      }
    }
    return changed;
  }

  // True only if every order that is not done is active and at least one such order exists.
  public boolean hasStockSymbols() {
    boolean active = false;
    Hashtable items = feed.getOrders();
    if (items != null && !items.isEmpty()) {
      boolean hasData = false;
      Enumeration keys = items.keys();
      while (keys.hasMoreElements()) {
        Object id = keys.nextElement();
        Object value = items.get(id);
        // A value that is not an OrderReport ends the scan with false.
        if (!(value instanceof OrderReport)) {
          return active;
        }
        String status = ((OrderReport) value).getDescriptionText();
        boolean isDoneStatus = OrderStatusUtils.isDoneOrCancelling(status);
        // Done or cancelling orders are skipped; for example one done and one active order give
        // true, while any open order that is not active gives false.
        if (!isDoneStatus) {
          if (OrderStatusUtils.isActiveStatus(status)) {
            hasData = true;
            continue;
          }
          return active;
        }
      }
      return hasData;
    }
    return active;
  }

}
