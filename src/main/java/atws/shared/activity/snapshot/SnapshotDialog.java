/*
 * Shows a dialog of quote fields for one contract, identified by conidEx and fed by
 * TradingControl. show() puts conidEx and the exchange into a Bundle and calls
 * activity.showDialog(122), and the constructor reads that Bundle, inflates the layout, caches the
 * value views and wires the clicks. onCreate either requests data or re-attaches this listener;
 * TradingControl then calls onEvent, which switches to the UI thread, copies record fields into
 * the views and keeps the record in quote for the exchange detail dialogs. updateRefreshState
 * switches the Refresh row between Refresh and Loading from the record's requested flag, and
 * cancel detaches the listener and removes the dialog under the same id 122.
 */
package atws.shared.activity.snapshot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.LogUtils;

import atws.shared.AppResources;
import atws.shared.app.SafeAlertDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import pricing.EventListener;
import pricing.MarketDataAvailability;
import pricing.MarketRecord;
import pricing.TradingControl;

/**
 * Dialog with quote updates for a market data snapshot or consolidated quote.
 * The 'Refresh' row is shown only for some market data availability codes.
 */
public class SnapshotDialog extends SafeAlertDialog implements EventListener {

  private final Activity activity;
  private final String conidEx;

  /**
   * Starts as the bundle value, which is null if the key was never put. onEvent replaces it only
   * with non-empty labels, and it is passed to every BboExchangesDialog.
   */
  private String bboExchange;

  /**
   * Latest record from onEvent, assigned inside the UI-thread runnable. It stays null until the
   * first update arrives.
   */
  private MarketRecord quote;

  private final TextView symbolView;
  private final TextView timestampView;
  private final TextView lastPriceView;
  private final TextView lastSizeView;
  private final TextView lastXView;
  private final TextView changeView;
  private final TextView changePercentView;
  private final TextView bidSizeXPriceView;
  private final TextView askPriceXSizeView;
  private final TextView lastExchView;
  private final TextView bidExchView;
  private final TextView askExchView;
  private final TextView volumeValueView;
  private final TextView avgVolValueView;
  private final TextView highLeftView;
  private final TextView highRightView;
  private final TextView lowLeftView;
  private final TextView lowRightView;

  /**
   * Built once at class initialisation with the default locale. It is used only by
   * formatSnapshotTime.
   */
  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss z", Locale.getDefault());
  /**
   * These labels are looked up once in static initialisers and shared by every dialog instance.
   */
  private static final String lastExchLabel = ResourceLookup.getString(AppResources.StringRes.LAST_EXCH);
  private static final String bidExchLabel = ResourceLookup.getString(AppResources.StringRes.BID_EXCH);
  private static final String askExchLabel = ResourceLookup.getString(AppResources.StringRes.ASK_EXCH);
  private static final String volumeLabel = ResourceLookup.getString(AppResources.StringRes.VOLUME);
  private static final String avgVolLabel = ResourceLookup.getString(AppResources.StringRes.AVG_VOL);
  private static final String highLabel = ResourceLookup.getString(AppResources.StringRes.HIGH_LABEL_LONG);
  private static final String lowLabel = ResourceLookup.getString(AppResources.StringRes.LOW_LABEL_LONG);
  private static final String ftwHighLabel = ResourceLookup.getString(AppResources.StringRes.FTW_HIGH);
  private static final String ftwLowLabel = ResourceLookup.getString(AppResources.StringRes.FTW_LOW);

  /**
   * A String.format pattern that receives the formatted time as its single argument.
   */
  private static final String asOfDateFormat = ResourceLookup.getString(AppResources.StringRes.AS_OF_DATE);

  private final ViewGroup refreshView;
  private final TextView refreshTextView;

  private static final String refreshLabel = ResourceLookup.getString(AppResources.StringRes.REFRESH);
  private static final String loadingLabel = ResourceLookup.getString(AppResources.StringRes.LOADING_);

  /**
   * @param activity - current Activity which will be passed when building the UI
   */
  public SnapshotDialog(final Activity activity, Bundle bundle) {
    super(activity);
    this.activity = activity;
    // The bundle must carry a non-empty "conidex_key". show() checks this before showing, so a
    // direct create() with a bad bundle fails here with IllegalArgumentException.
    if (bundle == null) {
      throw new IllegalArgumentException("Cannot create SnapshotDialog with missing bundle");
    }

    conidEx = bundle.getString("conidex_key");
    if (LogUtils.isEmpty(conidEx)) {
      throw new IllegalArgumentException("Cannot create SnapshotDialog with empty conidEx");
    }
    bboExchange = bundle.getString("bbo_exchange_key");

    // Views are looked up once here and kept in final fields, so onEvent only sets text and never
    // searches the layout.
    View view = getLayoutInflater().inflate(AppResources.LayoutIds.vendor_rule_market_data, null);
    setView(view);

    symbolView = (TextView) view.findViewById(AppResources.ViewIds.symbol);

    timestampView = (TextView) view.findViewById(AppResources.ViewIds.timestamp);
    ViewUtils.applyTag(timestampView, null, "TIMESTAMP");

    lastPriceView = (TextView) view.findViewById(AppResources.ViewIds.last_price);
    ViewUtils.applyTag(lastPriceView, AppResources.StringRes.LAST_PRICE, "LAST_PRICE");

    lastSizeView = (TextView) view.findViewById(AppResources.ViewIds.last_size);
    ViewUtils.applyTag(lastSizeView, AppResources.StringRes.LAST_SIZE, "LAST_SIZE");

    lastXView = (TextView) view.findViewById(AppResources.ViewIds.lastX);
    ViewUtils.applyTag(lastXView, null, "LAST_X");

    changeView = (TextView) view.findViewById(AppResources.ViewIds.change);
    ViewUtils.applyTag(changeView, AppResources.StringRes.CHANGE_FULL, "CHANGE");

    changePercentView = (TextView) view.findViewById(AppResources.ViewIds.change_percent);
    ViewUtils.applyTag(changePercentView, AppResources.StringRes.CHANGE_PERCENT, "CHANGE_PERCENT");

    bidSizeXPriceView = (TextView) view.findViewById(AppResources.ViewIds.bidSizeXPrice);
    ViewUtils.applyTag(bidSizeXPriceView, null, "BID_SIZE_X_PRICE");

    askPriceXSizeView = (TextView) view.findViewById(AppResources.ViewIds.askPriceXSize);
    ViewUtils.applyTag(askPriceXSizeView, null, "ASK_PRICE_X_SIZE");

    // The record current at construction supplies only the display name and the availability code.
    // Quote values arrive later through onEvent.
    MarketRecord record = TradingControl.getInstance().getRecord(conidEx);
    symbolView.setText(record.getDisplayName());
    ViewUtils.applyTag(symbolView, record.getDisplayName(), "SYMBOL");

    // The refresh row and its separator are shown only when MarketDataAvailability.isCodeP accepts
    // the availability code. Otherwise both are GONE for the whole life of the dialog.
    int visibility = MarketDataAvailability.isCodeP(record.getAvailabilityCode()) ? View.VISIBLE : View.GONE;
    view.findViewById(AppResources.ViewIds.refresh_row).setVisibility(visibility);
    view.findViewById(AppResources.ViewIds.refresh_separator).setVisibility(visibility);

    // Each of the three exchange rows reuses one sub-layout with row_title and exchanges children.
    // That is why the lookups go through the group rather than through the root view.
    final ViewGroup lastExchGroup = (ViewGroup) view.findViewById(AppResources.ViewIds.last_exch);
    ((TextView) lastExchGroup.findViewById(AppResources.ViewIds.row_title)).setText(lastExchLabel);
    lastExchView = (TextView) lastExchGroup.findViewById(AppResources.ViewIds.exchanges);
    ViewUtils.applyTag(lastExchView, AppResources.StringRes.LAST_EXCHANGES, "LAST_EXCHANGES");

    final ViewGroup bidExchGroup = (ViewGroup) view.findViewById(AppResources.ViewIds.bid_exch);
    ((TextView) bidExchGroup.findViewById(AppResources.ViewIds.row_title)).setText(bidExchLabel);
    bidExchView = (TextView) bidExchGroup.findViewById(AppResources.ViewIds.exchanges);
    ViewUtils.applyTag(bidExchView, AppResources.StringRes.BID_EXCHANGES, "BID_EXCHANGES");

    final ViewGroup askExchGroup = (ViewGroup) view.findViewById(AppResources.ViewIds.ask_exch);
    ((TextView) askExchGroup.findViewById(AppResources.ViewIds.row_title)).setText(askExchLabel);
    askExchView = (TextView) askExchGroup.findViewById(AppResources.ViewIds.exchanges);
    ViewUtils.applyTag(askExchView, AppResources.StringRes.ASK_EXCHANGES, "ASK_EXCHANGES");

    // The additional_md groups each hold a left and a right label/value pair. Here they are filled
    // as volume/avg volume, high/52-week style high and low/low.
    final ViewGroup volumeGroup = (ViewGroup) view.findViewById(AppResources.ViewIds.additional_md0);
    ((TextView) volumeGroup.findViewById(AppResources.ViewIds.left_label)).setText(volumeLabel);
    volumeValueView = (TextView) volumeGroup.findViewById(AppResources.ViewIds.left_value);
    ViewUtils.applyTag(volumeValueView, AppResources.StringRes.LEFT_VALUE, "LEFT_VALUE");
    ((TextView) volumeGroup.findViewById(AppResources.ViewIds.right_label)).setText(avgVolLabel);
    avgVolValueView = (TextView) volumeGroup.findViewById(AppResources.ViewIds.right_value);
    ViewUtils.applyTag(avgVolValueView, AppResources.StringRes.RIGHT_VALUE, "RIGHT_VALUE");

    final ViewGroup highGroup = (ViewGroup) view.findViewById(AppResources.ViewIds.additional_md1);
    ((TextView) highGroup.findViewById(AppResources.ViewIds.left_label)).setText(highLabel);
    highLeftView = (TextView) highGroup.findViewById(AppResources.ViewIds.left_value);
    ViewUtils.applyTag(highLeftView, AppResources.StringRes.HIGH_LEFT_VALUE, "HIGH_LEFT_VALUE");
    ((TextView) highGroup.findViewById(AppResources.ViewIds.right_label)).setText(ftwHighLabel);
    highRightView = (TextView) highGroup.findViewById(AppResources.ViewIds.right_value);
    ViewUtils.applyTag(highRightView, AppResources.StringRes.HIGH_RIGHT_VALUE, "HIGH_RIGHT_VALUE");

    final ViewGroup lowGroup = (ViewGroup) view.findViewById(AppResources.ViewIds.additional_md2);
    ((TextView) lowGroup.findViewById(AppResources.ViewIds.left_label)).setText(lowLabel);
    lowLeftView = (TextView) lowGroup.findViewById(AppResources.ViewIds.left_value);
    ViewUtils.applyTag(lowLeftView, AppResources.StringRes.LOW_LEFT_VALUE, "LOW_LEFT_VALUE");
    ((TextView) lowGroup.findViewById(AppResources.ViewIds.right_label)).setText(ftwLowLabel);
    lowRightView = (TextView) lowGroup.findViewById(AppResources.ViewIds.right_value);
    ViewUtils.applyTag(lowRightView, AppResources.StringRes.LOW_RIGHT_VALUE, "LOW_RIGHT_VALUE");

    refreshView = (ViewGroup) view.findViewById(AppResources.ViewIds.refresh);
    refreshTextView = (TextView) refreshView.findViewById(AppResources.ViewIds.refresh_text);
    // Tapping Refresh sends a new request through requestData. updateRefreshState disables this
    // view while the record's requested flag is set.
    refreshView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        requestData();
      }
    });

    // Closing goes through this class's cancel(), so the TradingControl listener is removed before
    // the dialog is.
    View closeButton = view.findViewById(AppResources.ViewIds.close_button);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        cancel();
      }
    });

    // These handlers read 'quote', which is set only in onEvent, so a tap before the first update
    // does nothing while quote is still null.
    lastExchGroup.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (quote != null) {
          // Each row opens the same list it displays: summary for last, sector for bid and
          // strategy for ask. onEvent writes those three fields into these rows.
          BboExchangesDialog.show(activity, bboExchange, quote.getSummary());
        }
      }
    });
    bidExchGroup.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (quote != null) {
          BboExchangesDialog.show(activity, bboExchange, quote.getSector());
        }
      }
    });
    askExchGroup.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (quote != null) {
          BboExchangesDialog.show(activity, bboExchange, quote.getStrategy());
        }
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // A fresh dialog starts a request, which also updates the refresh state. A restored dialog
    // only re-registers for events, so it shows nothing new until the next onEvent.
    boolean fromScratch = savedInstanceState == null;
    if (fromScratch) {
      requestData();
    } else {
      // restored state: only re-attach the listener
      TradingControl.getInstance().addListener(conidEx, this);
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  public void cancel() {
    // The listener is removed by conidEx alone. removeDialog uses the same id 122 that show()
    // passed to showDialog.
    TradingControl.getInstance().removeListener(conidEx);
    activity.removeDialog(122);
  }

  /**
   * Updates TextViews with new quote data
   */
  @Override public void onEvent(final MarketRecord record) {
    // Events may arrive off the UI thread, so every view write and the quote assignment happen
    // inside this runnable.
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        quote = record;

        String bboLabel = record.getLabel();
        if (LogUtils.isNotEmpty(bboLabel)) {
          bboExchange = bboLabel;
        }

        updateRefreshState(record);

        String lastText = record.getLastPrice();
        String lastExchElectronic = record.getSymbol();
        lastPriceView.setText(lastText);
        lastSizeView.setText(lastExchElectronic);
        // The "x" separator is hidden only when both the last price and the getSymbol() value are
        // empty. For example, "" and "" gives GONE, while "1.5" and "" gives VISIBLE.
        lastXView.setVisibility(LogUtils.isEmpty(lastText) && LogUtils.isEmpty(lastExchElectronic) ? View.GONE : View.VISIBLE);
        changeView.setText(record.getChangePrice());
        changePercentView.setText(record.getChangePercent());
        lastExchView.setText(LogUtils.notNull(record.getSummary()));
        bidExchView.setText(LogUtils.notNull(record.getSector()));
        askExchView.setText(LogUtils.notNull(record.getStrategy()));
        String bidPrice = record.getRegion();
        String bidSize = record.getTimeZone();
        String askPrice = record.getCurrencyCode();
        String askSize = record.getBondType();
        // A side counts as present if either its price or its size is non-empty.
        final boolean hasBid = (LogUtils.isNotEmpty(bidPrice) || LogUtils.isNotEmpty(bidSize));
        final boolean hasAsk = (LogUtils.isNotEmpty(askPrice) || LogUtils.isNotEmpty(askSize));
        // When neither side has data, both views keep their previous text instead of being
        // cleared.
        if (hasBid || hasAsk) {
          // Bid reads size first and ask reads price first. For example, bidSize "100" with
          // bidPrice "" gives "100 x ", and a side without data gets "".
          String bidText = hasBid ? String.format("%s x %s", LogUtils.notNull(bidSize), LogUtils.notNull(bidPrice)) : "";
          bidSizeXPriceView.setText(bidText);
          String askText = hasAsk ? String.format("%s x %s", LogUtils.notNull(askPrice), LogUtils.notNull(askSize)) : "";
          askPriceXSizeView.setText(askText);
        }
        volumeValueView.setText(record.getBondIssuer());
        avgVolValueView.setText(record.getDividendYield());
        highLeftView.setText(record.getSettlement());
        highRightView.setText(record.getBidSize());
        lowLeftView.setText(record.getBondRating());
        lowRightView.setText(record.getAskSize());
      }
    });
  }

  /**
   * The availability is derived from the cached record's code and passed with this dialog as the
   * listener. The record is then re-read so the Refresh row reflects the request just made.
   */
  private void requestData() {
    TradingControl control = TradingControl.getInstance();

    MarketRecord record = control.getRecord(conidEx);
    MarketDataAvailability availability = MarketDataAvailability.fromCode(record.getAvailabilityCode());

    control.requestData(conidEx, this, availability);

    // the 'record' is not updated at this moment, need to get it again
    record = control.getUpdatedRecord(conidEx);
    updateRefreshState(record);
  }

  private void updateRefreshState(MarketRecord record) {
    // Requested true means data is still loading, so Refresh is disabled, "Loading" is shown and
    // the timestamp is "--".
    AtomicBoolean requested = record.getRequested();
    boolean isStopped = !requested.get();

    refreshView.setEnabled(isStopped);
    refreshTextView.setEnabled(isStopped);
    refreshTextView.setText(isStopped ? refreshLabel : loadingLabel);

    String snapshotTimeString = record.getUpdateTime();
    // A timestamp is shown only once loading has stopped and an update time exists. In every other
    // case it is "--".
    if (isStopped && LogUtils.isNotEmpty(snapshotTimeString)) {
      timestampView.setText(formatSnapshotTime(snapshotTimeString));
    } else {
      timestampView.setText("--");
    }
  }

  /**
   * Parses time in millis and returns formatted string.
   */
  private static String formatSnapshotTime(String time) {
    // The string must be epoch milliseconds. For example, "60000" becomes a Date 60000 ms after
    // the epoch, formatted as "HH:mm:ss z" in the default zone and inserted into asOfDateFormat.
    // Empty or non-numeric input yields "--", and a parse failure is also logged.
    String result;
    if (LogUtils.isEmpty(time)) {
      result = "--";
    } else {
      try {
        result = String.format(asOfDateFormat, timeFormat.format(new Date(Long.parseLong(time))));
      } catch (NumberFormatException e) {
        LogUtils.error("Could not parse snapshot time", e);
        result = "--";
      }
    }
    return result;
  }

  /**
   * Shows the SnapshotDialog for the given contract.
   */
  public static void show(final Activity activity, String conidEx, String bboExchange) {
    // A null activity or an empty conidEx is logged and ignored, so the constructor's exceptions
    // are not reached through this path.
    if (activity == null || !LogUtils.isNotEmpty(conidEx)) {
      LogUtils.warning("Cannot open snapshot/consolidated dialog with missing activity or conidex.");
      return;
    }
    Bundle bundle = new Bundle();
    bundle.putString("conidex_key", conidEx);
    bundle.putString("bbo_exchange_key", bboExchange);
    // The bundle keys here must match the ones the constructor reads.
    activity.showDialog(122, bundle);
  }

  /**
   * Only forwards to the constructor. It throws the same IllegalArgumentException for a null
   * bundle or an empty conidEx.
   */
  public static SnapshotDialog create(final Activity activity, Bundle bundle) {
    return new SnapshotDialog(activity, bundle);
  }
}
