/*
 * Handshake payload for the bot subscription that adds the launch context to the request.
 * addFields adds a BOT object with ORIGIN_ID only when an origin is set. It nests an ORDER object
 * of the filled-in order fields when order data is present. It adds the contract id as CEX
 * whenever that id is non-null. getTokens supplies the launch targets from LaunchTarget.
 */
package atws.activity.ibbot;

import app.LogUtils;
import app.NumberUtils;

import atws.shared.activity.orderentry.OrderData;
import atws.shared.util.LaunchTarget;

import messages.core.FixTag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HandshakePayload;

public class IBBotRequest extends HandshakePayload {

  private final String originId;
  private final String conid;
  private final OrderData order;

  public IBBotRequest(String secondsToConnect, String messageId, String originId, String conid, OrderData order) {
    super(secondsToConnect, messageId);
    this.originId = originId;
    this.conid = conid;
    this.order = order;
  }

  @Override
  protected void addFields(JSONObject param) throws JSONException {
    if (originId != null) {
      JSONObject root = new JSONObject();
      root.put("ORIGIN_ID", originId);
      if (order != null) {
        JSONObject data = new JSONObject();
        Object obj;
        // obj is reused for each getter. Text fields are added when their string form is
        // non-empty. Numeric fields go through isValidNumber, which drops values that parse to
        // Double.MAX_VALUE.
        if (isNonEmpty(obj = order.getSize())) {
          data.put("SIZE", obj.toString());
        }
        if (isNonEmpty(obj = order.getTimeInForce())) {
          data.put("TIF", obj.toString());
        }
        if (isValidNumber(obj = order.getLimitPrice())) {
          data.put("LP", obj);
        }
        if (isNonEmpty(obj = order.getDisplaySize())) {
          data.put("DSZ", obj);
        }
        if (isValidNumber(obj = order.getStopPrice())) {
          data.put("SP", obj);
        }
        if (isValidNumber(obj = order.getTrailingAmount())) {
          data.put("TA", obj);
        }
        if (isNonEmpty(obj = order.getTrailingUnit())) {
          data.put("TU", obj);
        }
        if (isNonEmpty(obj = order.getOutsideRth())) {
          // The string form is parsed as a boolean, so anything other than "true" (in any case)
          // counts as false, and FixTag formats the result.
          data.put("ORTH", FixTag.formatBoolean(Boolean.parseBoolean(obj.toString())));
        }
        if (isValidNumber(obj = order.getTtValue())) {
          data.put("TT", obj);
        }
        if (isValidNumber(obj = order.getRelativeOffsetAmount())) {
          data.put("ROA", obj);
        }
        if (isNonEmpty(obj = order.getOrderType())) {
          data.put("OT", obj);
        }
        if (isValidNumber(obj = order.getRelativeOffsetPercent())) {
          data.put("ROP", obj);
        }
        if (isNonEmpty(obj = order.getAllocationId())) {
          data.put("ALLOC_ID", obj);
        }
        if (isNonEmpty(obj = order.getAllocationMethod())) {
          data.put("ALLOC_MTH", obj);
        }
        if (isNonEmpty(obj = order.getAllocationPercent())) {
          data.put("ALLOC_PCT", obj);
        }
        // SIDE is always written into ORDER, as the string form of getSide().
        data.put("SIDE", order.getSide() + "");
        root.put("ORDER", data);
      }
      param.put("BOT", root);
      // The log line holds the whole BOT object, including any order fields.
      LogUtils.logMessage("IBot startup: conid: " + conid + " params: " + root.toString());
    }
    // CEX is added even when there is no origin and therefore no BOT object.
    if (conid != null) {
      param.put("CEX", conid);
    }
  }

  private static boolean isNonEmpty(Object data) {
    return data != null && LogUtils.isNotEmpty(data.toString());
  }

  private static boolean isValidNumber(Object data) {
    return data != null && NumberUtils.parseSuffixed(data.toString()).doubleValue() != Double.MAX_VALUE;
  }

  @Override
  protected JSONArray getTokens() {
    return LaunchTarget.toJsonArray();
  }
}
