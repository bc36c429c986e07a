/*
 * Shows the details of one trade execution as a list of label and value rows. setUpViews reads the
 * execution id, time, symbol and exchange from the launching intent, reuses a retained
 * TradeDetailsModel or creates one, and builds the list adapter. The model's subscribe asks
 * TradingControl for the execution details, and ProcessorCallback hands each answer to setDetails.
 * setDetails caches the execution and, while an activity is bound, posts showDetails to the UI
 * thread. showDetails rebuilds the rows from that execution, skipping empty fields.
 */
package atws.activity.trades;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.LogUtils;
import app.execution.Execution;
import app.execution.ExecutionListener;
import app.rows.Row;
import data.trading.trades.TradeFormatter;

import atws.activity.base.BaseActivity;
import atws.app.AppRegistry;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.ui.table.CellHolder;
import atws.shared.ui.table.ListAdapterBase;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;

import marketdata.Flags;
import pricing.OrderSide;
import pricing.TradingControl;

public class TradeDetailsActivity extends BaseActivity<TradeDetailsActivity.TradeDetailsModel> {
	
	/**
	 * Relays execution-detail responses to the model that created it. Errors are only logged, so
	 * the screen keeps whatever it last showed.
	 */
	private static class ProcessorCallback implements ExecutionListener {
		private TradeDetailsModel model;
		
		
		public ProcessorCallback(final TradeDetailsModel model) {
			this.model = model;
		}

		
		@Override
		public void onError(String err) {
			LogUtils.logFailure("TradeDetailsProcessor fail: " + err);
		}
		
		
		@Override
		public void onExecution(Execution e) {
			// This may arrive off the UI thread; setDetails does the posting to the UI thread
			// itself.
			this.model.setDetails(e);
		}
		
	}
	
	
	/**
	 * One label and value pair of the details list. Both are fixed at construction and read back
	 * by DetailRowHolder.bind.
	 */
	public static class DetailRow extends Row {
		private String name;
		private String value;
		public String getName() { return this.name; }
		public String getValueText() { return this.value; }
		
		
		public DetailRow(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
	}
	
	
	public static class DetailTableAdapter extends TableColumn {
		
		public DetailTableAdapter(String[] names) {
			super(100, 3, R.id.column_0, names);
		}
		
		@Override
		public CellHolder createHolder(View view) {
			return new DetailRowHolder(view);
		}
		
		private static class DetailRowHolder extends CellHolder {
			
			private final TextView nameView;
			private final TextView valueView;
			
			
			public DetailRowHolder(View view) {
				super(view);
				nameView = (TextView) view.findViewById(R.id.name);
				valueView = (TextView) view.findViewById(R.id.value);
			}
			
			@Override
			public void bind(Row row) {
				// Rows of any other type are skipped, which leaves the recycled view showing its
				// previous text.
				if (!(row instanceof DetailRow)) return;
				DetailRow detailRow = (DetailRow) row;
				nameView.setText(detailRow.getName());
				valueView.setText(detailRow.getValueText());
			}
			
		}
		
	}
	

	public static class DetailListAdapter extends ListAdapterBase<DetailRow> {
		
		private final ListView listView;
		
		
		/**
		 * @param context activity that contains the trade list
		 */
		public DetailListAdapter(Activity context) {
			// The adapter attaches itself to the trade_list ListView, so creating it is all that
			// is needed to show rows. The context must already have its content view set, or
			// findViewById finds no list.
			super(context, R.layout.trade_detail_row_layout, 0, new DetailTableAdapter(new String[] { }));
			this.listView = (ListView) context.findViewById(R.id.trade_list);
			this.listView.setAdapter(this);
		}
		
	}

	
	public static class TradeDetailsModel extends BaseSubscription<Activity> {
		
		/**
		 * execId and time identify which execution subscribe requests. They stay fixed for the
		 * life of the model.
		 */
		private final String execId;
		private final String time;
		/**
		 * The last execution received, replayed by refreshView when an activity binds. unsubscribe
		 * and detachView set it back to null.
		 */
		private Execution details;
		
		
		@Override
		protected void onActivityUnbound(final Activity activity) {
			this.attachView((TradeDetailsActivity) activity);
		}
		
		
		@Override
		protected void onActivityBound(final Activity activity) {
			// On rebinding, for example after the activity is recreated, the cached execution is
			// shown again without a new request.
			this.refreshView((TradeDetailsActivity) activity);
		}
		
		
		@Override
		protected void unregisterActivity(final Activity activity) {
			this.detachView((TradeDetailsActivity) activity);
		}

		
		public TradeDetailsModel(String execId, String time, SubscriptionKey key) {
			super(key);
			this.execId = execId;
			this.time = time;
			AppRegistry.addSubscription(this);
		}

		
		protected void attachView(final TradeDetailsActivity view) { }
		
		
		protected void detachView(final TradeDetailsActivity view) {
			super.unregisterActivity(view);
			// Once this is cleared, a later refreshView passes null, which showDetails ignores, so
			// nothing new is drawn until a fresh response arrives.
			this.details = null;
		}

		
		protected void refreshView(final TradeDetailsActivity view) {
			this.setDetails(this.details);
		}
		
		
		
		@Override
		protected void subscribe() {
			// Each request gets its own copy of the static columns flags and a callback bound to
			// this model.
			TradingControl.getInstance().requestExecutionDetails(
				this.execId, 
				this.time,
				new Flags(columns), 
				new ProcessorCallback(this));
			AppRegistry.addSubscription(this);
		}
		
		
		@Override
		protected void unsubscribe() {
			this.details = null;
		}
		
		
		public void setDetails(final Execution execution) {
			this.details = execution;
			// getHost is null while no activity is bound. In that case the execution is only
			// cached and is shown later through refreshView.
			final TradeDetailsActivity activity = (TradeDetailsActivity) this.getHost();
			// The adapter's rows must be changed on the UI thread, so showDetails is posted with
			// runOnUiThread rather than called directly.
			if (activity != null) { activity.runOnUiThread(new Runnable() { @Override public void run() { activity.showDetails(execution); } }); }
		}
		
	}
	
	
	/**
	 * Fixed field set that subscribe copies into every details request.
	 */
	private static final Flags columns = new Flags(
		2,
		5,
		6,
		10,
		4,
		13,
		11,
		12,
		7,
		20,
		21,
		22,
		28,
		31
	);
	
	
	private TradeDetailsModel model;
	private DetailListAdapter adapter;

	
	@Override
	protected BaseSubscription getDefaultState() {
		return this.getModel();
	}
	
	
	protected TradeDetailsModel getModel() {
		return this.model;
	}
	

	@Override
	public SubscriptionKey getActivityState() {
		return AppRegistry.TRADE_DETAILS_KEY;
	}
	
	
	@Override
	protected boolean usesCustomTheme() {
		return true;
	}

	
	@Override
	protected int getTitleLayoutId() {
		return R.layout.window_title_symbol_exchange;
	}
	
	
	@Override
	protected boolean hasNavMenu() {
		return true;
	}
	
	
	@Override
	protected boolean isTransparent() {
		return true;
	}
	

	@Override
	protected void setUpViews(Bundle savedInstanceState) {
		final TradeDetailsModel state = this.getWindowComponent();
		final String execId = this.getIntent().getStringExtra("atws.trade.execId");
		final String time = this.getIntent().getStringExtra("atws.trade.time");
		// A retained model carries its execution across activity recreation. On a first launch, a
		// new model is built from the intent extras.
		this.model = state != null ? state : new TradeDetailsModel(execId, time, this.getActivityState());
		// This must come before the DetailListAdapter is created below, because the adapter looks
		// up trade_list in this layout.
		this.setContentView(R.layout.trade_detail);
		this.getToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TradeDetailsActivity.this.finish();
			}
		});
		
		this.adapter = new DetailListAdapter(this);
		// Extras are read without a null check. TradesActivity.openTrade supplies symbol, info,
		// execId and time.
		final Bundle extras = this.getIntent().getExtras();
		final String symbol = extras.getString("atws.trade.symbol");
		final String exchange = extras.getString("atws.trade.info");
		final TextView symbolView = (TextView) this.findViewById(R.id.symbol);
		ViewUtils.setTextOrHide(symbolView, symbol, "SYMBOL");
		final TextView exchangeView = (TextView) this.findViewById(R.id.exchange);
		ViewUtils.setTextOrHide(exchangeView, exchange, "EXCHANGE");
		symbolView.setText(symbol);
		exchangeView.setText(exchange);

		final String userName = TradingControl.getInstance().getLoginName();
		final TextView watermarkView = (TextView) this.findViewById(R.id.watermark_text);
		// The login name is shown in upper case as a watermark, and the view is removed when there
		// is no login name.
		if (LogUtils.isNotEmpty(userName)) {
			watermarkView.setText(userName.toUpperCase());
		} else {
			watermarkView.setVisibility(View.GONE);
		}
	}
	
	
	public void showDetails(final Execution exec) {
		// A null execution, which refreshView can pass after the cache is cleared, leaves the
		// current rows untouched.
		if (exec != null) {
			// The adapter's own backing list is cleared and refilled in place, so the single
			// notifyDataSetChanged at the end redraws everything.
			final ArrayList<DetailRow> items = this.adapter.getRows();
			items.clear();
			
			final Character pr = exec.getSideCode();
			final String actionStr = exec.getAction();
			final String sizeStr = exec.getSize();
			final String fullSizeStr = exec.getFullSize();
			final String priceStr = exec.getPrice();
			final String exchange = exec.getExchange();
			final String account = exec.getAccount();
			final String displayName = exec.getDisplayName();
			final String execId = exec.getExchangeExecId();
			final String permId = exec.getExchangeOrderId();
			final String orderId = exec.getOrderId();
			
			final String timeStr = TradeFormatter.formatTime(exec, Calendar.getInstance());
			final String commissionStr = TradeFormatter.formatCommission(exec);
			final String netAmountStr = TradeFormatter.formatNetAmount(exec);
			final String pnl = TradeFormatter.formatRealizedPnl(exec);

			final Resources resources = this.getResources();
			final OrderSide side;
			// With no side code there is no side, so the action row is left out and the size row
			// can only use the plain size.
			if (pr != null) {
				side = OrderSide.fromChar(pr);
			} else {
				side = null;
			}
			if (side != null) {
				// The execution's own action text is used only when it is non-empty and the side
				// has a full action; otherwise the side label is shown. For example, a side
				// without a full action always shows its label, even if actionStr is set.
				final String finalActionStr = !LogUtils.isNotEmpty(actionStr) || !side.hasFullAction() ? side.getLabel() : actionStr;
				items.add(new DetailRow(resources.getString(R.string.ACTION), finalActionStr));
			}
			// The full size wins only when it is present and the side has a full action; otherwise
			// the plain size is shown if it is non-empty.
			if (LogUtils.isNotEmpty(fullSizeStr) && side != null && side.hasFullAction()) {
				items.add(new DetailRow(resources.getString(R.string.SIZE), fullSizeStr));
			} else if (!LogUtils.isEmpty(sizeStr)) { 
				items.add(new DetailRow(resources.getString(R.string.SIZE), sizeStr));
			}
			// The remaining rows appear in this fixed order, each one only when its string is
			// non-empty.
			if (LogUtils.isNotEmpty(priceStr)) {
				items.add(new DetailRow(resources.getString(R.string.PRICE), priceStr));
			}
			if (LogUtils.isNotEmpty(exchange)) { 
				items.add(new DetailRow(resources.getString(R.string.EXCHANGE), exchange));
			}
			if (LogUtils.isNotEmpty(timeStr)) {
				items.add(new DetailRow(resources.getString(R.string.TIME), timeStr));
			}
			if (LogUtils.isNotEmpty(account)) {
				items.add(new DetailRow(resources.getString(R.string.ACCOUNT), account));
			}
			if (LogUtils.isNotEmpty(displayName)) {
				items.add(new DetailRow(resources.getString(R.string.NAME), displayName));
			}
			if (LogUtils.isNotEmpty(commissionStr)) {
				items.add(new DetailRow(resources.getString(R.string.COMMISSION), commissionStr));
			}
			if (LogUtils.isNotEmpty(netAmountStr)) {
				items.add(new DetailRow(resources.getString(R.string.NET_AMOUNT), netAmountStr));
			}
			if (LogUtils.isNotEmpty(pnl)) {
				items.add(new DetailRow(resources.getString(R.string.REALIZED_PNL), pnl));
			}
			if (LogUtils.isNotEmpty(execId)) {
				items.add(new DetailRow(resources.getString(R.string.EXCH_EXEC_ID), execId));
			}
			if (LogUtils.isNotEmpty(permId)) {
				items.add(new DetailRow(resources.getString(R.string.EXCH_ORDER_ID), permId));
			}
			if (LogUtils.isNotEmpty(orderId)) {
				items.add(new DetailRow(resources.getString(R.string.ORDER_ID), orderId));
			}
			
			this.adapter.notifyDataSetChanged();
			}
	}

}
