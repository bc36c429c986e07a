package app.core.message;

public interface ReplyHandler<T> extends MessageCallback<T> {

	/**
	 * Called with a delivery preferences response.
	 * 
	 * @param message
	 */
	void onSubscribeMessage(DeliveryPrefs.DeliveryPrefsResponse message);

	/**
	 * Called with a disclaimer request.
	 * 
	 * @param message
	 * @param payload
	 */
	void onBadgeMessage(DisclaimerRequest message, T payload);

	/**
	 * Called with an item list received as a subscribe reply.
	 * 
	 * @param message
	 * @param payload
	 */
	void onHtmlMessage(ItemListRequest message, T payload);

	/**
	 * Called with a user configuration request.
	 * 
	 * @param message
	 * @param payload
	 */
	void onConfigurationRequest(ConfigurationListMessage message, T payload);

	/**
	 * Called with a user type configuration request received as a subscribe reply.
	 */
	void onUserTypeConfigurationRequest(UserTypeConfigurationRequest message, T payload);

	/**
	 * Called with a parsed HTML reply.
	 */
	void onHtmlReply(HtmlReply message, T payload);
	
	/**
	 * Called with an update notification.
	 */
	void onUpdateNotification(Notification.UpdateNotification message, T payload);
	
	/**
	 * Called with a badge number group.
	 */
	void onBadgeNumberGroup(NotificationGroup.BadgeNumberGroup message, T payload);
	
	/**
	 * Called with a group of notifications.
	 */
	void onNotificationGroup(NotificationGroup message, T payload);

}
