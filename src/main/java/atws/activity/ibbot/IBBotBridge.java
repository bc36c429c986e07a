/*
 * Bridges the bot web app and the server subscription. createHandshaker builds an IBBotRequest
 * from the origin, contract id and order data that IBBotFragment sets, plus the last message id.
 * getSubscriptionInfo attaches a comma-separated option list built by signOff. Server messages
 * enter processAction, keyed by "T" with parameters under "P", and become JSON commands for the
 * web app; web app actions enter handleAction and become "T"/"P" messages for the server.
 * messageId is shared state: BT and NA messages update it, and while it is null the subscription
 * asks for a forced subscribe.
 */
package atws.activity.ibbot;

import app.LogUtils;

import atws.activity.webdrv.WebDrivenConsumer;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orderentry.OrderData;
import atws.shared.persistent.AppPreferences;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.ClientRequest;
import app.net2.DownloadField;
import app.net2.DownloadPayload;
import app.net2.HandshakePayload;

public class IBBotBridge extends WebDrivenSubscription {
  /**
   * Static switches read by signOff on every subscription; they add DEFINE and RO_RW to the option
   * list.
   */
  public static boolean defineEnabled = true;
  public static boolean readOnlyMode = false;

  private OrderData orderData;
  private String origin;
  private String conidEx;
  /**
   * Stays null until the first BT or NA message arrives; the next handshake carries the value.
   */
  private String messageId = null;
  public IBBotBridge(BaseSubscription.SubscriptionKey key) {
    super(key);
  }

  public void setOrigin(String origin) {
    this.origin = origin;
  }

  public void setConidEx(String conidEx) {
    this.conidEx = conidEx;
  }

  public void setOrderData(OrderData orderData) {
    this.orderData = orderData;
  }

  @Override
  protected boolean isEmbedded() {
    return true;
  }

  @Override
  protected ClientRequest.MessageType getRequestCallback() {
    return ClientRequest.MessageType.BOT;
  }

  @Override
  protected HandshakePayload createHandshaker() {
    return new IBBotRequest("1", messageId, origin, conidEx, orderData);
  }

  @Override
  protected DownloadPayload getSubscriptionInfo() {
    List<DownloadField> fields = new ArrayList<DownloadField>();
    fields.add(createRequest());
    return new DownloadPayload("1", fields, signOff());
  }

  @Override
  protected String processAction(JSONObject jsonObject) {
    JSONObject response = null;
    String result;
    try {
      JSONObject parameters = jsonObject.getJSONObject("P");
      String action = jsonObject.getString("T");
      response = new JSONObject();
      if (action.equals("HS")) {
        // Example: FG "5" (binary 101) sets bit 0, which sends the clear command to the web app,
        // and bit 2, which makes AID and AK mandatory. A missing FG counts as 0.
        int flags = parameters.has("FG") ? Integer.parseInt(parameters.getString("FG")) : 0;
        boolean dynamic = false;
        if ((flags & 1) == 1) {
          getPriceLadder();
        }
        if ((flags >> 2 & 1) == 1) {
          dynamic = true;
        }

        // The two values are not kept. If either is missing, the call throws JSONException, and
        // the catch below turns that into a null reply.
        if (dynamic) {
          // Both values are required when bit 2 of the flags is set
          parameters.getString("AID");
          parameters.getString("AK");
        }

        JSONObject attributes = new JSONObject();
        attributes = addThemeParam(attributes);
        attributes = addLanguageParam(attributes);
        attributes = addUserParam(attributes);

        attributes.put("mic", false);
        attributes.put("size", 16);
        // Animations are off once a slow web app setup has been logged in this process, or when
        // basic display mode is on.
        attributes.put("animationDisabled", IBBotFragment.isSetupLogged() || AppPreferences.INSTANCE.isBasicDisplayMode());

        response.put("action", "setAttribs");
        response.put("data", attributes);
      } else if (action.equals("BT")) {
        messageId = parameters.getString("MID");
        JSONObject eventData = parameters.getJSONObject("CT");
        response.put("action", "message");
        response.put("data", eventData);
      } else if (action.equals("NA")) {
        messageId = parameters.getString("MID");
        if ("url-open".equals(parameters.getString("action"))) {
          openUrl(parameters);
        }
        // NA messages never produce a reply to the web app, even when a URL is opened.
        response = null;
      } else {
        response = null;
      }
    } catch (JSONException e) {
      LogUtils.logValue(e.getMessage(), true);
      response = null;
    }
    result = response != null ? response.toString() : null;

    return result;
  }

  @Override
  protected String handleAction(JSONObject jsonObject, String actionTag) throws JSONException {
    String response = null;
    JSONObject result = new JSONObject();
    // Every tag needs a "data" object, including the ignored ones; otherwise JSONException
    // propagates to the caller.
    JSONObject data = jsonObject.getJSONObject("data");
    // userInput and action both go to the server as an IN message carrying the raw data.
    if (actionTag.equals("userInput") || actionTag.equals("action")) {
      result.put("T", "IN");
      result.put("P", data);
      response = result.toString();
    } else if (actionTag.equals("vrStart")) {
      // ignored
    } else if (actionTag.equals("vrEnd")) {
      // ignored
    } else if(actionTag.equals("feedback")) {
      result.put("T", "FB");
      result.put("P", data);
      response = result.toString();
    } else if (actionTag.equals("openURL")) {
      // Wraps the data under a "data" key to build the argument for openUrl. No message goes to
      // the server.
      openUrl(new JSONObject().put("data", data));
    }
    
    return response;
  }

  @Override
  public void downloadFiles(JSONArray data, WebDrivenConsumer callbacks) {}

  @Override
  protected void sendMessage(JSONObject object) {}

  @Override
  protected String getSubscriptionKey() {
    return "index.html";
  }

  private void getPriceLadder() throws JSONException {
    JSONObject data = new JSONObject();
    data.put("action", "clear");
    WebDrivenConsumer callbacks = getConsumer();
    if (callbacks != null) {
      callbacks.sendToWebApp(data.toString());
    }
  }

  /**
   * Example: a new user, no message id yet, defineEnabled on and readOnlyMode off gives
   * "NEW_USER,FORCE_SUBSCRIBE,DEFINE,BOT2_1,SSO".
   */
  private String signOff() {
    List<String> dataItems = new ArrayList<String>();
    PersistentSettings persistentSettings = UserPersistentStorage.currentSettings();
    if (persistentSettings != null && persistentSettings.isNewUser()) {
      // Clearing the flag here means NEW_USER goes out on only one subscription each time the flag
      // is set.
      persistentSettings.clearNewUser();
      dataItems.add("NEW_USER");
    }

    if (messageId == null) {
      dataItems.add("FORCE_SUBSCRIBE");
    }   
    if (defineEnabled) {
      dataItems.add("DEFINE");
    }
    if (readOnlyMode) {
      dataItems.add("RO_RW");
    }
    // BOT2_1 and SSO are always the last two items.
    dataItems.add("BOT2_1");
    dataItems.add("SSO");

    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < dataItems.size(); i++) {
      builder.append(dataItems.get(i));
      if (i < dataItems.size() - 1) {
        builder.append(",");
      }
    }
    return builder.toString();
  }
}
