package app.core.message;

import java.util.List;

/**
 * Receives notification items and events.
 */
public interface Callbacks {

	/**
	 * Called with the items of a category.
	 * 
	 * @param type
	 * @param items
	 */
	void onItems(Category type, List<FyiNotification> items);

	/**
	 * Called with a single item of a category.
	 * 
	 * @param type
	 * @param notification
	 */
	void onItem(Category type, FyiNotification notification);

	/**
	 * Called with a value of a kind of event for a category.
	 * 
	 * @param kind
	 * @param event
	 * @param value
	 * @param version
	 */
	void onEvent(Kind kind, Category event, int value, int version);

	/**
	 * The group a notification belongs to.
	 **/

	enum Category {
		/**
		 * NotificationGroup maps a true MO flag to MORE and anything else to SUBSCRIPTION.
		 */
		SUBSCRIPTION, MORE
	}

	/**
	 * The kind indicates a certain type of information
	 */
	enum Kind {
		NOTIFICATION, BADGE
	}
}
