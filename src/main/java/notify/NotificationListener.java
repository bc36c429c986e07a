/*
 * Receives FyiManager's pushes: batches of new items, an item's configuration list, totals, saved
 * configurations, and a change signal from stop.
 */
package notify;

import java.util.List;

import app.config.FyiConfiguration;
import app.core.message.FyiNotification;

public interface NotificationListener {
	
	public void onChanged();
	
	public void onItems(List<FyiNotification> items);
	
	public void onItemPages(FyiNotification item, List<FyiConfiguration> items);
	
	public void onCount(int count);

	public void onUpdated(List<FyiConfiguration> items);
}
