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

import pricing.MarketDataAvailability;
import webapp.WebAppScreen;

/**
 * Web app section showing the performance (profit and loss profile) of a position or an order.
 */
public class PerformanceDetailsSubscription extends CdSectionWebApp {

    private static final SecType[] SUPPORTED_TYPES = {SecType.STK, SecType.OPT, SecType.FOP, SecType.FUT, SecType.BAG};

    /**
     * @return true when the market data availability flags of the contract carry the performance
     * details code ("d"): the web app can show the contract's performance.
     */
    public static boolean isSupported(String mktDataAvailability) {
        return MarketDataAvailability.isCodeD(mktDataAvailability);
    }

    private static boolean isSupportedType(String typeCode) {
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
        return SecType.isUnknown(type) || isSupportedType(name);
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

    /**
     * Screens that host the panel as a section of their own (contract details) hand out the panel
     * of the performance web app; it becomes the consumer of this subscription.
     */
    @Override
    protected void bind2(Activity activity) {
        super.bind2(activity);
        bindPanel(activity, WebAppScreen.ScreenType.PERF);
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
