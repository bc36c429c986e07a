/*
 * Routes incoming JSON replies by message type to a processor registered in the constructor, and
 * sends every result to a single ReplyHandler. Most processors follow the same order: an OK marker
 * gives onReply, an error marker gives onReplyWithKey with the error text, and anything else is
 * parsed into a message object and handed to a type-specific callback. Parsed messages are built
 * with the request id in the version position. The payload is passed through unchanged so the
 * caller can match the reply to its request. Every processor except HtmlHandler catches
 * exceptions, logs them and returns false.
 */
package app.core.message;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppContext;
import app.core.model.MessageHandler;
import app.core.protocol.CommandRegistry;
import app.core.protocol.MessageTypeRegistry;
import app.core.protocol.MessageTypeRegistry.MessageType;
import app.core.protocol.MessageTypes;

public class ReplyDispatcher<T> extends MessageHandler<T> {

	private final ReplyHandler<T> callback;

	/**
	 * Errors reported by the base handler go out with type NONE and a fixed id of 1, with the
	 * string argument passed as the cause.
	 */
	@Override
	protected void handleError(String id, T payload) {
		callback.onReplyWithKey(MessageType.NONE, 1, id, payload);
	}


	/**
	 * Maps the session field of params to a command within the given group. Null params or a
	 * missing session field give NONE instead of an exception.
	 */
	public CommandRegistry.Command parseType(MessageTypeRegistry.MessageType type, JSONObject params) throws JSONException {
		return (params != null) &&  params.has(MessageTypes.SESSION_TYPE.getName())
				? CommandRegistry.Command.fromGroupAndCode(type, params.getString(MessageTypes.SESSION_TYPE.getName())) : CommandRegistry.Command.NONE;
	}

	/**
	 * Registers eight processors, one for each message type, and all of them report to the same
	 * callback.
	 */
	public ReplyDispatcher(ReplyHandler<T> callback) {
		this.callback = callback;
		registerProcessor(MessageType.SUBSCRIBE, new SubscribeHandler());
		registerProcessor(MessageType.NOTIFICATION, new NotificationHandler());
		registerProcessor(MessageType.BADGE_NUMBER, new BadgeNumberHandler());
		registerProcessor(MessageType.UPDATE, new UpdateHandler());
		registerProcessor(MessageType.DISCLAIMER, new DisclaimerHandler());
		registerProcessor(MessageType.MARK_READ, new MarkReadHandler());
		registerProcessor(MessageType.DELIVERY_PREFS, new DeliveryPrefsHandler());
		registerProcessor(MessageType.HTMLR, new HtmlHandler());
	}

	/**
	 * Requires a params object even for OK and error replies. Without one, a warning is logged and
	 * false is returned. Otherwise, data replies become a BadgeNumberGroup.
	 */
	private final class BadgeNumberHandler implements MessageProcessor<T> {
		@Override
		public boolean process(JSONObject message, int id, T payload) {
			try {
				JSONObject params = MessageTypes.PARAM_TYPE.getNestedObject(message);
				if (params != null) {
					if (message.has(MessageTypes.OK_TYPE.getName())) {
						callback.onReply(MessageType.BADGE_NUMBER, id, payload);
					} else if (message.has(MessageTypes.ERROR_RESPONSE_TYPE.getName())) {
						callback.onReplyWithKey(MessageType.BADGE_NUMBER, id, message.getString(MessageTypes.ERROR_RESPONSE_TYPE.getName()), payload);
					} else {
						NotificationGroup.BadgeNumberGroup bu = new NotificationGroup.BadgeNumberGroup(id, params);
						callback.onBadgeNumberGroup(bu, payload);
					}
					return true;
				} else {
					AppContext.getInstance().getLogger().logWarning("json reply handler: did not receive message payload");
				}
			} catch (Exception e) {
				AppContext.getInstance().getLogger().reportException(e);
			}
			return false;
		}
	}

	/**
	 * params may be null here: parseType then yields NONE, so an OK or error reply without params
	 * is still reported. A data reply is forwarded only when the command is
	 * DELIVERY_PREFS_RESPONSE. Other commands get no callback and still return true.
	 */
	private final class DeliveryPrefsHandler implements MessageProcessor<T> {
		@Override
		public boolean process(JSONObject message, int id, T payload) {
			boolean status = false;
			try {
				JSONObject params = MessageTypes.PARAM_TYPE.getNestedObject(message);
				CommandRegistry.Command command = parseType(MessageType.DELIVERY_PREFS, params);
				if (message.has(MessageTypes.OK_TYPE.getName())) {
					callback.onReply(command, id, payload);
				} else if (message.has(MessageTypes.ERROR_RESPONSE_TYPE.getName())) {
					callback.onReplyWithKey(command, id, message.getString(MessageTypes.ERROR_RESPONSE_TYPE.getName()), payload);
				} else {
					// this is a delivery preferences response.
					if (command.equals(CommandRegistry.Command.DELIVERY_PREFS_RESPONSE)){
						
						DeliveryPrefs.DeliveryPrefsResponse response = new DeliveryPrefs.DeliveryPrefsResponse(id, params);
						// This callback does not receive the payload, unlike the other data
						// callbacks.
						callback.onSubscribeMessage(response);
					}
				}
				status = true;
			} catch (Exception e) {
				AppContext.getInstance().getLogger().reportException(e);
			}
			return status;
		}
	}

	/**
	 * Follows the same order as the delivery preferences handler, but any data reply is parsed as
	 * a DisclaimerRequest and passed to onBadgeMessage.
	 */
	private final class DisclaimerHandler implements MessageProcessor<T> {
		@Override
		public boolean process(JSONObject message, int id, T payload) {
			boolean status = false;
			try {
				JSONObject params = MessageTypes.PARAM_TYPE.getNestedObject(message);
				
				CommandRegistry.Command command = parseType(MessageType.DISCLAIMER, params);
				if (message.has(MessageTypes.OK_TYPE.getName())) {
					callback.onReply(command, id, payload);
				} else if (message.has(MessageTypes.ERROR_RESPONSE_TYPE.getName())) {
					callback.onReplyWithKey(command, id, message.getString(MessageTypes.ERROR_RESPONSE_TYPE.getName()), payload);
				} else {
					DisclaimerRequest disclaimer = new DisclaimerRequest(id, params);
					callback.onBadgeMessage(disclaimer, payload);
				}
				status = true;
			} catch (Exception e) {
				AppContext.getInstance().getLogger().reportException(e);
			}
			return status;
		}
	}

	/**
	 * The error check comes first and returns false after reporting. There is no OK branch, so
	 * every other reply is parsed as an HtmlReply and returns true.
	 */
	private class HtmlHandler implements MessageProcessor<T> {

		@Override
		public boolean process(JSONObject message, int id, T payload) {
			boolean status = true;
			if (message.has(MessageTypes.ERROR_RESPONSE_TYPE.getName())) {
				try {
					String key = message.getString(MessageTypes.ERROR_RESPONSE_TYPE.getName());
					callback.onReplyWithKey(MessageType.HTMLR, id, key, payload);
				} catch (JSONException e) {
					// If the error text cannot be read, the exception message is reported as the
					// cause instead, so the caller still hears about the failure.
					callback.onReplyWithKey(MessageType.HTMLR, id, e.getMessage(), payload);
				}
				status = false;
			} else {
				JSONObject params = MessageTypes.PARAM_TYPE.getNestedObject(message);
				{
					HtmlReply hr = new HtmlReply(params);
					callback.onHtmlReply(hr, payload);
				}
			}
			return status;
		}
	}

	/**
	 * Only OK and error replies produce callbacks. Any other reply is accepted with no callback
	 * and still returns true.
	 */
	private final class MarkReadHandler implements MessageProcessor<T> {
		@Override
		public boolean process(JSONObject message, int id, T payload) {
			boolean status = false;
			try {
				if (message.has(MessageTypes.OK_TYPE.getName())) {
					callback.onReply(MessageType.MARK_READ, id, payload);
				} else if (message.has(MessageTypes.ERROR_RESPONSE_TYPE.getName())) {
					callback.onReplyWithKey(MessageType.MARK_READ, id, message.getString(MessageTypes.ERROR_RESPONSE_TYPE.getName()), payload);
				}
				status = true;
			} catch (Exception e) {
				AppContext.getInstance().getLogger().reportException(e);
			}
			return status;
		}
	}

	/**
	 * OK and error replies are reported under the START_SUBSCRIPTION command, not the NOTIFICATION
	 * type. Data replies become a NotificationGroup. Missing params are logged and give false.
	 */
	private final class NotificationHandler implements MessageProcessor<T> {
		@Override
		public boolean process(JSONObject message, int id, T payload) {
			try {
				JSONObject params = MessageTypes.PARAM_TYPE.getNestedObject(message);
				if (params != null) {
					if (message.has(MessageTypes.OK_TYPE.getName())) {
						callback.onReply(CommandRegistry.Command.START_SUBSCRIPTION, id, payload);
					} else if (message.has(MessageTypes.ERROR_RESPONSE_TYPE.getName())) {
						callback.onReplyWithKey(CommandRegistry.Command.START_SUBSCRIPTION, id, message.getString(MessageTypes.ERROR_RESPONSE_TYPE.getName()), payload);
					} else {
						NotificationGroup ng = new NotificationGroup(id, params);
						callback.onNotificationGroup(ng, payload);
					}
					return true;
				} else {
					AppContext.getInstance().getLogger().logWarning("json reply handler: did not receive message payload");
				}
			} catch (Exception e) {
				AppContext.getInstance().getLogger().reportException(e);
			}
			return false;
		}
	}

	/**
	 * Requires params and a command. Data replies are split by command: the user configuration,
	 * user type configuration and meta configuration commands each get their own message class and
	 * callback. Any other command is logged and returns false.
	 */
	private final class SubscribeHandler implements MessageProcessor<T> {
		@Override
		public boolean process(JSONObject message, int id, T payload) {
			boolean status = false;
			try {
				JSONObject params = MessageTypes.PARAM_TYPE.getNestedObject(message);
				if (params != null) {
					CommandRegistry.Command command = parseType(MessageType.SUBSCRIBE, params);
					// parseType returns NONE rather than null when the session field is missing,
					// so this branch is taken only when fromGroupAndCode returns null.
					if (command != null) {
						if (message.has(MessageTypes.OK_TYPE.getName())) {
							callback.onReply(command, id, payload);
						} else if (message.has(MessageTypes.ERROR_RESPONSE_TYPE.getName())) {
							callback.onReplyWithKey(command, id, message.getString(MessageTypes.ERROR_RESPONSE_TYPE.getName()), payload);
						} else {
							if (command == CommandRegistry.Command.USER_CONFIGURATION_REQUEST) {
								ConfigurationListMessage cr = new ConfigurationListMessage(id, params);
								callback.onConfigurationRequest(cr, payload);
							} else if (command == CommandRegistry.Command.USER_TYPE_CONFIGURATION_REQUEST) {
								UserTypeConfigurationRequest cr = new UserTypeConfigurationRequest(id, params);
								callback.onUserTypeConfigurationRequest(cr, payload);
							} else if (command == CommandRegistry.Command.META_CONFIGURATION) {
								// The meta configuration list is delivered through onHtmlMessage
								// as an ItemListRequest.
								NotificationListMessage nl = new NotificationListMessage(id, params);
								callback.onHtmlMessage(nl, payload);
							} else {
								AppContext.getInstance().getLogger().logInfo("json reply handler: received an unknown subtype for subscribe message: " + command);
								// Returns straight away, so status is never set to true for an
								// unknown command.
								return false;
							}
						}
					} else {
						AppContext.getInstance().getLogger().logWarning("json reply handler: did not receive a subtype for subscribe message");
						return false;
					}
					status = true;
				} else {
					AppContext.getInstance().getLogger().logWarning("json reply handler: did not receive message payload");
				}
			} catch (Exception e) {
				AppContext.getInstance().getLogger().reportException(e);
			}
			return status;
		}
	}

	/**
	 * Data replies are built into an UpdateNotification from the nested params. Any exception
	 * while parsing is logged and gives false.
	 */
	private final class UpdateHandler implements MessageProcessor<T> {
		@Override
		public boolean process(JSONObject message, int id, T payload) {
			boolean status = false;
			try {
				if (message.has(MessageTypes.OK_TYPE.getName())) {
					callback.onReply(MessageType.UPDATE, id, payload);
				} else if (message.has(MessageTypes.ERROR_RESPONSE_TYPE.getName())) {
					callback.onReplyWithKey(MessageType.UPDATE, id, message.getString(MessageTypes.ERROR_RESPONSE_TYPE.getName()), payload);
				} else {
					JSONObject params = MessageTypes.PARAM_TYPE.getNestedObject(message);
					{
						Notification.UpdateNotification un = new Notification.UpdateNotification(id, params);
						callback.onUpdateNotification(un, payload);
					}
				}

				status = true;
			} catch (Exception e) {
				AppContext.getInstance().getLogger().reportException(e);
			}
			return status;
		}
	}

}
