package atws.activity.performance;

import android.app.Activity;

import app.net2.ClientRequest;
import app.net2.HandshakePayload;
import atws.activity.webdrv.WebDrivenConsumer;
import atws.activity.webdrv.binding.CdSectionWebApp;
import atws.activity.webdrv.binding.CexRequest;

import contract.SecType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web app section showing the performance (profit and loss profile) of a position or an order.
 */
public class PerformanceDetailsSubscription extends CdSectionWebApp {

    private static final SecType[] SUPPORTED_TYPES = {SecType.STK, SecType.OPT, SecType.FOP, SecType.FUT, SecType.BAG};

    /**
     * @return true for the security type codes whose performance the web app can show.
     */
    public static boolean isSupported(String typeCode) {
        for (SecType type : SUPPORTED_TYPES) {
            if (type.matches(typeCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when the given name is set and is not a security type the web app cannot show.
     */
    public static boolean isAllowed(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        SecType type = SecType.byCode(name);
        return SecType.isUnknown(type) || isSupported(name);
    }

    public void setContractName(String name) {
        setText(name);
    }

    public void setFullName(String name) {
        setText(name);
    }

    public void setHost(Activity activity) {
        bindActivity(activity);
    }

    public void setActive(boolean active) {
        setSubscribed(active);
    }

    public void detachActivity(Activity activity) {
        unbindActivity(activity);
    }

    public void release() {
        start();
    }

    /**
     * Sends the order quantity to the web app; a sell quantity is negative.
     */
    public void setQuantity(int quantity) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("quantity", quantity);
        JSONObject message = new JSONObject();
        message.put("action", "quantity_change");
        message.put("data", data);
        WebDrivenConsumer consumer = getConsumer();
        if (consumer != null) {
            consumer.sendToWebApp(message.toString());
        }
    }

    @Override
    protected HandshakePayload createHandshaker() {
        return new CexRequest("1", getPriceLadder()) {
        };
    }

    @Override
    protected String getSubscriptionKey() {
        return "performance.html";
    }

    @Override
    protected ClientRequest.MessageType getRequestCallback() {
        return ClientRequest.MessageType.PERF;
    }
}
