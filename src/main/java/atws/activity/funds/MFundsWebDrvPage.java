package atws.activity.funds;

import android.app.Activity;

import app.net2.ClientRequest;
import app.net2.HandshakePayload;
import webapp.WebAppScreen;
import atws.activity.webdrv.binding.CdSectionWebApp;

/**
 * Contract details web app for mutual funds, subscribed under "mfunds.html" and answering MFUNDS
 * messages.
 */
public class MFundsWebDrvPage extends CdSectionWebApp {

    /**
     * The fund's full name is the price ladder sent with the handshake.
     */
    public void setFullName(String fullName) {
        setText(fullName);
    }

    /**
     * Contract details hands out the panel of its fund section, which becomes the consumer of
     * this subscription.
     */
    @Override
    protected void bind2(Activity activity) {
        super.bind2(activity);
        bindPanel(activity, WebAppScreen.ScreenType.MFUNDS);
    }

    @Override
    protected HandshakePayload createHandshaker() {
        // A new handshake is built on every call, so it carries the price ladder current at that
        // moment.
        return  new FundsWebDrvPage(getPriceLadder());
    }

    @Override
    protected String getSubscriptionKey() {
        return "mfunds.html";
    }

    @Override
    protected ClientRequest.MessageType getRequestCallback() {
        return ClientRequest.MessageType.MFUNDS;
    }
}
