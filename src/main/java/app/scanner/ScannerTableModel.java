/*
 * Drives a scanner table. subscribe registers a listener with TradingControl, using the host's
 * scan request or, when there is none, its scan code. Each result is posted to the host before the
 * row model is touched. A symbol list becomes selected label rows. A trade list becomes ScannerRow
 * rows, after which each trade gets a listener that reports changes to its row. The subscribed
 * flag stops subscribe from registering twice and decides whether unsubscribing resets market
 * data.
 */
package app.scanner;

import app.LogUtils;
import app.ObjectVector;

import app.i18n.AppStrings;

import app.rows.ContractRow;
import app.rows.LabelRow;
import app.rows.RowList;
import app.rows.RowModel;

import app.store.ContractListener;
import app.store.OrderDetail;
import app.store.QuoteDataListener;

import pricing.CachedRecord;
import pricing.TradingControl;

public class ScannerTableModel {
	private final RowModel model;
	private final ScannerHost host;
	private String scanName = "";
	private String scanDetail = "";
	private boolean subscribed = false;
	private String scanCode;
	/**
	 * Both callbacks hand their work to host.post instead of updating the model directly.
	 */
	private final QuoteDataListener scanListener = new QuoteDataListener() {

		@Override
		public void onSymbols(String[] symbols) {
			host.post(new Runnable() {
				@Override
				public void run() {
					onSymbolsLoaded(symbols);
				}
			});
		}

		@Override
		public void onQuote(final String name, final String detail, final ObjectVector trades) {
			host.post(new Runnable() {
				@Override
				public void run() {
					onTradesReceived(name, detail, trades);
				}
			});
		}
	};
	/**
	 * While the model is disabled, a change only notifies row 0 rather than searching for the
	 * matching row.
	 */
	private ContractListener tradeListener = new ContractListener() {
		@Override
		public void onContract(final OrderDetail ex) {
			if (model.isEnabled()) {
				host.post(new Runnable() {
					@Override
					public void run() {
						onRowRemoved(ex);
					}
				});
			} else {
				host.post(new Runnable() {
					@Override
					public void run() {
						model.notifyUpdated(0);
					}
				});
			}
		}
	};

	public ScannerTableModel(ScannerHost host2) {
		host = host2;
		model = host.getModel();
		// The loading text is set directly, before any subscription exists.
		model.setText(AppStrings.translate(AppStrings.LOADING_DOTTED));
	}

	public String getScanName() {
		return scanName;
	}

	public String getScanCode() {
		return scanCode;
	}

	public void setScanCode(String code) {
		scanCode = code;
	}

	public String getScanDetail() {
		return scanDetail;
	}

	public void subscribe() {
		if (LogUtils.isRecording()) {
			LogUtils.logMessage("ScannerTableModel: subscribing [m_subscribed=" + subscribed + "]");
		}
		if (!subscribed) {
			if (host.getScanRequest() != null) {
				TradingControl.getInstance().subscribe(host.getScanRequest(), scanListener);
			} else {
				TradingControl.getInstance().subscribe(host.getScanCode(), scanListener);
			}
			// Title change and row clearing are posted, so they run later on the host's side. The
			// flag below is set right away.
			updateTitle(AppStrings.translate(AppStrings.LOADING_DOTTED));
			subscribed = true;
		}
	}

	private void updateTitle(final String title) {
		host.post(new Runnable() {
			@Override
			public void run() {
				model.setText(title);
				model.clearRows();
			}
		});
	}

	public void unsubscribe() {
		unsubscribeAndNotify(true);
	}

	/**
	 * With sendMessage false, only the flag is cleared and market data is left alone. unsubscribe
	 * always passes true.
	 */
	void unsubscribeAndNotify(boolean sendMessage) {
		if (LogUtils.isRecording()) {
			LogUtils.logMessage("ScannerTableModel: unsubscribing [m_subscribed=" + subscribed + "; sendMessage=" + sendMessage + "]");
		}
		if (subscribed && sendMessage) {
			TradingControl.getInstance().resetMarketData();
		}
		subscribed = false;
	}

	/**
	 * Replaces every row with one selected LabelRow per symbol, then notifies, refreshes and
	 * passes the symbols on to the host.
	 */
	private void onSymbolsLoaded(String[] symbols) {
		RowList rows = model.getRowList();
		rows.removeAllElements();
		for (String symbol : symbols) {
			LabelRow row = new LabelRow(symbol);
			row.setSelected(true);
			rows.add(row);
		}
		model.notifyAdded();
		host.refresh();
		host.showSymbols(symbols);
	}

	private void onTradesReceived(String name, String code, ObjectVector trades) {
		scanName = name;
		scanDetail = code;
		RowList rows = model.getRowList();
		rows.removeAllElements();
		int size = trades.size();
		for (int i = 0; i < size; i++) {
			OrderDetail trade = (OrderDetail) trades.get(i);
			rows.add(new ScannerRow(trade));
		}
		// Replaces the loading text set by the constructor and by subscribe.
		model.setText(AppStrings.translate(AppStrings.NO_DATA));
		model.notifyAdded();
		host.refresh();
		// Listeners are attached only after the rows are in the model, so a reported change can
		// find its row already listed.
		for (int i = 0; i < size; i++) {
			OrderDetail trade = (OrderDetail) trades.get(i);
			trade.setListener(tradeListener);
		}
	}

	/**
	 * Compares the row's contract with the changed record by identity. Only the first match is
	 * notified, the rows stay in place, and no match notifies nothing.
	 */
	private void onRowRemoved(CachedRecord ex) {
		RowList rows = model.getRowList();
		int rowCount = rows.size();
		for (int row = 0; row < rowCount; row++) {
			if (((ContractRow) rows.elementAt(row)).getContract() == ex) {
				model.notifyUpdated(row);
				break;
			}
		}
	}
}
