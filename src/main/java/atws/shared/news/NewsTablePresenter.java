/*
 * Presents news rows in a table and un-bolds new rows shortly after they arrive. Rows come from
 * the NewsLoadMoreProvider model set in the constructor, and createItem wraps each record in a
 * NewsRow. A one-second timer runs checkRunnable, which posts a CheckRowsTask only while
 * checkEnabled is set. fireEvent and finishLoad set that flag, while stopUpdates or a task that
 * finds no new row clears it. release cancels the timer and drops the pending action.
 */
package atws.shared.news;

import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

import app.BaseDataRecord;
import app.Filter;
import app.LogUtils;
import app.TimerThread;
import app.rows.Row;
import app.rows.RowList;
import app.rows.RowModel;

import atws.shared.AppResources;
import atws.shared.activity.liveorders.OrderRowBase;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.table.TableView;
import news.NewsDataRecord;
import news.NewsFeed.NewsDetailsBuilder;

public class NewsTablePresenter extends OrderRowBase<NewsLoadMoreProvider> {
	private NewsHost host;
	private boolean checkEnabled = false;
	private Parcelable scrollState;
	private NewsRow selectedRow;
	private NewsDetailsBuilder columnSort;
	private Runnable pendingAction;
	// A new row older than ten seconds gets marked as read
	private final static RowChecker rowFilter = new RowChecker() {
		@Override
		public boolean accept(Object obj) {
			NewsRow row = ((NewsRow) obj);
			// Math.abs also counts a creation time more than ten seconds ahead of the clock as
			// old; a new row created 12000 ms ago passes, while one created 9000 ms ago waits for
			// a later tick.
			return row.isNew() && Math.abs(System.currentTimeMillis() - row.getCreatedTime()) > TimeUnit.SECONDS.toMillis(10);
		}
		
		@Override
		public void expire(Object obj) {
			((NewsRow) obj).markRead();
		}
	};
	
	private final Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			// The timer keeps ticking while checks are off; this flag only decides whether a task
			// gets posted.
			if (checkEnabled) {
				post(new CheckRowsTask(NewsTablePresenter.this, rowFilter));
			}
		}
	};
	
	/**
	 * Starts when the presenter is built, with no delay, and fires every 1000 ms until release
	 * cancels it.
	 */
	private final TimerThread checkTimer = TimerThread.startTimer("News_Bold_Rows_Checker", 0, TimeUnit.SECONDS.toMillis(1), checkRunnable);
	
	private static interface RowChecker extends Filter {
		public void expire(Object obj);
	}
	
	public NewsTablePresenter(NewsHost host) {
		this.host = host;
		setModel(new NewsLoadMoreProvider(this, this));
	}

	public Parcelable getScrollState() {
		return scrollState;
	}
	
	public NewsRow getSelectedRow() {
		return selectedRow;
	}

	public NewsDetailsBuilder getColumnSort() {
		return columnSort;
	}

	public String getHostTitle() {
		return host.getTitle();
	}

	public String getHostSubtitle() {
		return host.getSubtitle();
	}
	
	private void enableChecks() {
		checkEnabled = true;
	}
	
	private void disableChecks() {
		checkEnabled = false;
	}
	
	public void setPendingAction(Runnable action) {
		pendingAction = action;
	}

	public void setScrollState(Parcelable state) {
		scrollState = state;
	}

	public void setSelectedRow(NewsRow row) {
		selectedRow = row;
		if (LogUtils.isVerbose() && row != null) {
			LogUtils.logRecord("News Row selected ID=" + row.getNewsId());
		}
	}
	
	public void setColumnSort(NewsDetailsBuilder sort) {
		columnSort = sort;
	}
	
	@Override
	public void showError(String err) {
		host.showError(err);
	}

	@Override
	public Row createItem(BaseDataRecord rec, Row data) {
		return new NewsRow((NewsDataRecord)rec);
	}

	public void release() {
		getModel().release();
		if (checkTimer != null) {
			checkTimer.cancel();
		}
		// Clearing the action keeps a later finishLoad from running it after release.
		pendingAction = null;
	}
	
	public void activate() {
		getModel().activate();
	}

	public void deactivate() {
		getModel().deactivate();
	}
	
	public NewsRow getActiveRow() {
		return getModel().getActiveRow();
	}

	public TableView getTableView() {
		return getListener();
	}

	/** Subscribes the news storage; rows arrive through the model. */
	public void startUpdates() {
		getModel().subscribe();
	}

	public void stopUpdates() {
		disableChecks();
		getModel().unsubscribe();
	}
	
	/**
	 * Sends an event to the base class without enabling checks, so a CheckRowsTask that reports
	 * its own expiries does not switch checks back on.
	 */
	protected void applyRange(int event, int count) {
		super.fireEvent(event, count);
	}
	
	@Override
	protected void fireEvent(int event, int count) {
		// Any model change may bring new rows, so checks restart before listeners hear of the
		// change.
		enableChecks();
		super.fireEvent(event, count);
	}
	
	public void finishLoad() {
		// Checks are enabled only when a table view is attached; the pending action runs either
		// way and is not cleared, so each later finishLoad runs it again.
		TableView tableView = getListener();
		if (tableView != null) {
			enableChecks();
			tableView.refresh();
		}
		Runnable action = pendingAction;
		if (action != null) {
			action.run();
		}
	}
	
	@Override
	public String getTitle() {
		return ResourceLookup.getString(AppResources.StringRes.NO_NEWS);
	}
	
	// Expires outdated new rows and stops the checks once no new row is left
	private static final class CheckRowsTask implements Runnable {
		private final NewsTablePresenter presenter;
		private final RowChecker checker;
		
		CheckRowsTask(NewsTablePresenter presenter, RowChecker checker) {
			this.presenter = presenter;
			this.checker = checker;
		}
		
		@Override
		public void run() {
			boolean found = false;
			boolean changed = false;
			RowList rowList = new RowList();
			rowList.addAll2(presenter.getRowList());
			for (int i = 0; i < rowList.size(); i++) {
				NewsRow row = (NewsRow) rowList.get(i);
				if (checker.accept(row)) {
					checker.expire(row);
					changed = true;
				}
				// isNew is read after any expiry on the same row, so found reflects row state once
				// this pass has marked rows.
				if (!found && row.isNew()) {
					found = true;
				}
			}
			if (changed) {
				// A single update event covers the whole copied list, e.g. a count of 25 when any
				// of 25 rows changed.
				presenter.applyRange(RowModel.EVENT_UPDATE, rowList.size());
			}
			if (!found) {
				presenter.disableChecks();
			}
		}
	}
}
