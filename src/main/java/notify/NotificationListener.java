package notify;

import java.util.List;

import app.config.Configuration2;
import app.core.message.FyiNotification;

public interface NotificationListener {
	
	public void onChanged();
	
	/**
	 * Receives either the full current list on registration or only the newly added items
	 * afterwards.
	 */
	public void onItems(List<FyiNotification> items);
	
	public void onItemPages(FyiNotification item, List<Configuration2> items);
	
	/**
	 * The count passed in already includes the pending count from the line source.
	 */
	public void onCount(int count);

	public void onUpdated(List<Configuration2> items);
}
