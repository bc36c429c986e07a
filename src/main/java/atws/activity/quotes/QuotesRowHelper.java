/*
 * Supplies field sets and update handling for quote rows. The helper itself is the listener for a
 * row's plain record, and getListener returns an inner listener used for the linked (adjusted)
 * record. Both getState methods start from a fixed column set and add the adapter's columns, or
 * the ids kept by loadIds while no adapter is bound. Events are handed to the adapter's UI thread
 * and dropped when no adapter is set.
 */
package atws.activity.quotes;

import app.LogUtils;
import app.quote.QuotePersistentItem;
import atws.shared.activity.quotes.QuotesTableRow;
import atws.shared.persistent.AppPreferences;
import java.util.ArrayList;
import java.util.List;
import marketdata.ColumnIds;
import marketdata.Flags;
import pricing.MarketRecord;
import pricing.StateListener;
import pricing.TradingControl;

final class QuotesRowHelper implements StateListener {

  private QuotesAdapter subscriber;

  private StateListener listener;

  /**
   * Hidden column ids copied from the adapter by loadIds; each call appends to it and nothing
   * clears it.
   */
  private final List<Integer> idList = new ArrayList<Integer>();

  private static final Flags quoteColumns = new Flags(
  ColumnIds.FIELD_19,
    ColumnIds.FIELD_14,
    ColumnIds.FIELD_17,
    ColumnIds.FIELD_15,
    ColumnIds.FIELD_16,
    ColumnIds.FIELD_23,
    ColumnIds.FIELD_18,
    ColumnIds.FIELD_0,
    ColumnIds.FIELD_48,
    ColumnIds.FIELD_46,
    ColumnIds.FIELD_51,
    ColumnIds.FIELD_50,
    ColumnIds.FIELD_53,
    ColumnIds.FIELD_35
    );

  static private final Flags quoteColumnsCompact = new Flags(
    ColumnIds.FIELD_19,
    ColumnIds.FIELD_14,
    ColumnIds.FIELD_18,
    ColumnIds.FIELD_17,
    ColumnIds.FIELD_15,
    ColumnIds.FIELD_16,
    ColumnIds.FIELD_51);
  
  public QuotesRowHelper(final QuotesAdapter subscriber) {
    this.subscriber = subscriber;
    listener = new StateListener() {
      @Override
      public Flags getState() {
        Flags r = new Flags(quoteColumnsCompact);
        // The linked record asks for the adapter's default columns; with no adapter it reuses the
        // saved hidden ids.
        r.addAll(QuotesRowHelper.this.subscriber == null ? idList : QuotesRowHelper.this.subscriber.getDefaultColumns());
        return r;
      }

      @Override
      public void onEvent(final MarketRecord record) {
        final QuotesAdapter adapter = QuotesRowHelper.this.subscriber;
        if (adapter != null) {
          adapter.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Updates only the first row whose quote item has a getConIdExSymbol value equal to
              // the record's, compared null-safely; rows without a quote item are skipped.
              for (QuotesTableRow row : adapter.getRows()) {
                QuotePersistentItem item = row.getQuoteItem();
                if (item != null && LogUtils.equalsNullSafe(record.getConIdExSymbol(), item.getConIdExSymbol())) {
                  row.updateFromRecord(record, false);
                  break;
                }
              }
            }
          });
        }
      }
    };
  }

  public void setSubscriber( QuotesAdapter h ) {
    subscriber = h;
  }

  QuotesAdapter getSubscriber() {
    return subscriber;
  }

  public StateListener getListener() { return listener; }

  /**
   * Must run while the adapter is still set, which is why unbinding calls it before clearing the
   * subscriber.
   */
  public void loadIds() {
    if (subscriber != null) {
      idList.addAll(subscriber.getHiddenColumnIds());
    }
  }

  @Override
  public void onEvent( final MarketRecord r) {
    final QuotesAdapter adapter = subscriber;
    if( adapter != null )
      adapter.runOnUiThread( new Runnable() {
        @Override
        public void run() {
          QuotesTableRow qtr = adapter.findRow(r);
          if (qtr != null) {
            qtr.updateFromRecord(r, true);
            // A record flagged as the default account removes its row instead of redrawing it; the
            // selected instrument is reset either way.
            if (r.isDefaultAccount()) {
              adapter.removeRow(qtr);
            }
            else {
              adapter.notifyRowChanged(qtr);
            }
            adapter.resetSelectedInstrument();
          }
        }
      } );
  }

  @Override
  public Flags getState() {
    Flags ret = new Flags( quoteColumns );
    ret.addAll(subscriber == null ? idList : subscriber.getHiddenColumnIds());

    // The optional fields follow the future-roll preference and the read-only state's extra flag,
    // both read again on every call.
    if( AppPreferences.instance.isFutureRoll() )
      ret.add( ColumnIds.FIELD_49 );
    if( TradingControl.getInstance().getReadOnlyState().isExtraFlag() )
      ret.add( ColumnIds.FIELD_228 );

    return ret;
  }
}
