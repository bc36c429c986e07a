/*
 * Fetches a single direct debit request by id through the IB Key client, with or without a PIN
 * session. With no session it calls sendTimestamp with the id; with one it calls sendLongEvent
 * with the session string and the id. Each callback passes a GetRequestByIdResult to the listener
 * and calls notifyResult, whose notifier calls onDone. Only a call made with a session reports the
 * session string back afterwards.
 */
package atws.ibkey.model.directdebit;

import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;
import AlvoVik.PaymentRequest;
import AlvoVik.RequestCallback;

import app.ThrottledLogger;
import app.login.SanitizedValue;
import app2.NamedRunnable;
import atws.ibkey.model.BaseIbKeyModel.IbKeyAction;
import atws.ibkey.model.BaseIbKeyModel.StringResultListener;
import com.connection.util.AppLog;

/**
 * Action executes IbKeyDdGetRequestByIdAction() method
 * and translates callback to listener
 */
public class GetRequestByIdAction extends IbKeyAction {

    private final long requestId;
    /**
     * May be null; null selects the call without PIN and suppresses the session string report.
     */
    private final SanitizedValue session;
    private final GetRequestByIdListener listener;
    private final ThrottledLogger logger;

    protected GetRequestByIdAction(IbKeyClient api, long requestId, SanitizedValue session, GetRequestByIdListener listener) {
        super("IbKeyDdGetRequestByIdAction", api);
        this.logger = new ThrottledLogger(listener.getSessionKey() + " IBK:");
        this.listener = listener;
        this.requestId = requestId;
        this.session = session;
    }

    @Override protected NamedRunnable createNotifier() {
        return new NamedRunnable("IbKeyDdGetRequestByIdAction notify") {
            @Override public void run() {
                listener.onDone();
            }
        };
    }

    @Override protected void execute(IbKeyClient api) {
        // The log text only states whether a session was given; the session value itself is not
        // logged.
        logger.logInfoFlag("***directDebitsGetRequestById() started " + (session == null ? "without pin" : "with pin"), true);
        RequestCallback getRequestByIdCallback = new RequestCallback() {
            @Override
            public void onRequest(PaymentRequest result) {
                // The result goes to the listener before the session string is reported.
                notifyResult(new GetRequestByIdResult(result));
                logger.logInfoFlag("***directDebitsGetRequestById() success " + (session == null ? "without" : "with") + " pin", true);
                if (session != null) {
                    listener.onResult(session.getValue());
                }
            }

            @Override
            public void onError(ErrorCode code) {
                notifyResult(new GetRequestByIdResult(code));
                logger.logSevere("***directDebitsGetRequestById() fail " + (session == null ? "without" : "with") + " pin; error = " + code);
            }
        };
        if (session == null) {
            api.sendTimestamp(AppLog.isInfoEnabled(), requestId, getRequestByIdCallback);
        } else {
            api.sendLongEvent(AppLog.isInfoEnabled(), session.getValue(), requestId, getRequestByIdCallback);
        }
    }

    /**
     * Overloads the base notifyResult() to hand the result to the listener before triggering
     * notification.
     */
    private void notifyResult(GetRequestByIdResult result) {
        listener.onResult(result);
        notifyResult();
    }

    interface GetRequestByIdListener extends StringResultListener {

        String getSessionKey();

        void onResult(GetRequestByIdResult result);

        void onDone();
    }

    public static class GetRequestByIdResult extends DirectDebitManager.DirectDebitResult {

        private final PaymentRequest request;

        public PaymentRequest getRequest() {
            return request;
        }

        GetRequestByIdResult(PaymentRequest request) {
            this.request = request;
        }

        GetRequestByIdResult(ErrorCode code) {
            super(code);
            // Error results carry no request, so getRequest returns null and the error is read
            // through the base result.
            this.request = null;
        }
    }
}
