/*
 * Keeps a RowModel's row list in step with a snapshot cache of order-like records. Feed callbacks
 * go through changeListener, which posts updateItems onto the host. updateItems looks each changed
 * id up in getCollection, then adds, replaces or removes rows, sorts with the subclass comparator
 * when membership changed, and notifies the model. Account changes re-run subscribe through
 * host.post, and subclasses supply the cache, the row lookup, the change test and the ordering.
 */
package app.orders;

import app.LogUtils;
import app.BaseDataRecord;
import app.ElementComparator;
import app.ObjectVector;
import app.SnapshotCache;
import app.SorterHolder;
import app.allocation.Account;
import app.allocation.AccountChangeListener;
import app.order.StatusListener;
import app.rows.Row;
import app.rows.RowList;
import app.rows.RowModel;
import pricing.TradingControl;

public abstract class AbstractOrdersLogic {
  /**
   * Registered with the scheduler only when subscribed is true; each account change re-runs
   * subscribe, which subclasses extend to resubscribe their feeds.
   */
  private final AccountChangeListener accountListener = new AccountChangeListener() {
    @Override
    public void onAccountChanged(final Account account) {
      if (LogUtils.isVerbose()) {
        LogUtils.logRecord("AbstractOrdersLogic: accountChangeEvent. New account is: " + account);
      }
      host.post(new Runnable() {
        @Override
        public void run() {
          subscribe();
        }
      });
    }
  };
  private final StatusListener changeListener = new StatusListener() {
    @Override
    public void onStatus(final ObjectVector items, final boolean isFullUpdate) {
      // Updates are handed to host.post, so updateItems runs through the host instead of directly
      // inside the feed callback.
      host.post(new Runnable() {
        @Override
        public void run() {
          updateItems(items, isFullUpdate);
        }
      });
    }

    @Override
    public void onError(final String message) {
      host.post(new Runnable() {
        @Override
        public void run() {
          // On error the model shows its empty message and is notified before the host shows the
          // error text.
          dataSource.setText(dataSource.getEmptyMessage());
          dataSource.notifyAdded();
          host.showError(message);
        }
      });
    }
  };
  protected final OrdersHost host;
  private final RowModel dataSource;
  /**
   * Set once by the constructor; when false, subscribe and unsubscribe skip the account listener,
   * and the two-argument constructor passes true.
   */
  private boolean subscribed;

  AbstractOrdersLogic(RowModel dataSource, OrdersHost host) {
    this(dataSource, host, true);
  }

  public AbstractOrdersLogic(RowModel list, OrdersHost host, boolean allowed) {
    this.dataSource = list;
    this.host = host;
    this.subscribed = allowed;
  }

  protected RowModel getDataSource() {
    return dataSource;
  }

  protected StatusListener getChangeListener() {
    return changeListener;
  }

  protected abstract SnapshotCache getCollection();

  protected TradingControl getScheduler() {
    return TradingControl.getInstance();
  }

  public void subscribe() {
    if (subscribed) {
      getScheduler().subscribeAccountChanges(accountListener);
    }
  }

  public void unsubscribe() {
    if (subscribed) {
      getScheduler().unsubscribeAccountChanges(accountListener);
    }
  }

  protected void prepareItems(RowList items) {
    /* Template method, can be implemented in descendant */
  }

  protected void finishItems(RowList items) {
    /* Template method, can be implemented in descendant */
  }

  /**
   * The base always answers true, so refresh always unsubscribes; OrdersLogic makes this
   * configurable.
   */
  public boolean isAutoSubscribe() {
    return true;
  }

  public void updateItems(ObjectVector values, boolean isFullUpdate) {
    int size = values.size();
    boolean listChanged = false;
    RowList items = dataSource.getRowList();
    // A full update drops every row first and counts as a list change; a partial one keeps the
    // rows and runs the finishItems hook before merging.
    if (isFullUpdate) {
      items.removeAllElements();
      listChanged = true;
    } else {
      finishItems(items);
    }
    for (int i = 0; i < size; i++) {
      Object id = values.get(i);
      BaseDataRecord item = getCollection().getOrder(id);
      int index = indexOf(id);
      // An id whose record is gone from the cache removes its row if one exists; an id with
      // neither a record nor a row is ignored.
      if (item == null) {
        if (index != -1) {
          items.removeElementAt(index);
          listChanged = true;
        }
      } else {
        Row previous = (( index == -1 ? null : (Row)items.get(index)));
        // The old row, or null for a new id, is passed so the host can build the new row from it.
        Row view = host.createItem(item, previous);
        if (index == -1) {
          items.addElement(view);
          listChanged = true;
        } else {
          // Once a change is found, later rows skip isItemChanged; for example a partial update of
          // two known ids whose rows report no change ends with listChanged false, so no sort runs
          // and finishUpdate calls notifyChanged with an empty array.
          listChanged = listChanged ? listChanged : isItemChanged(item, previous);
          items.setElementAt(view, index);
        }
      }
    }
    // Sorting happens only after rows were added, removed, cleared or changed, and a null
    // comparator keeps the current order.
    if (listChanged) {
      ElementComparator comparator = createComparator(items);
      if (comparator != null) {
        SorterHolder.getSorter().sort(items, comparator);
      }
    }
    // An empty list shows the model's title; any row clears the text.
    dataSource.setText(items.isEmpty() ? dataSource.getTitle() : "");
    prepareItems(items);
    finishUpdate(listChanged);
  }


  protected abstract int indexOf(Object id);

  protected abstract boolean isItemChanged(BaseDataRecord data, Row view);

  protected abstract ElementComparator createComparator(RowList items);

  /**
   * Membership changes notify an add; otherwise notifyChanged gets an empty index array.
   */
  protected void finishUpdate(boolean listChanged) {
    if (listChanged) {
      dataSource.notifyAdded();
    } else {
      dataSource.notifyChanged(new int[0]);
    }
  }

  public void refresh() {
    // Rows are cleared first; unsubscribing follows only when isAutoSubscribe is true.
    dataSource.clearRows();
    if (isAutoSubscribe()) {
      unsubscribe();
    }
  }

  void runOnUi(Runnable runnable) {
    host.post(runnable);
  }

}
