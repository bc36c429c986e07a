/*
 * Sends an authorize or deny decision for one direct debit request through the IB Key client. The
 * constructor copies the request id and the ids of its children, and execute picks the API call
 * from the authorize flag. Each callback hands an AuthorizeDenyResult to the listener and then
 * calls notifyResult, whose notifier calls onDone. On success the session string is passed to the
 * listener last.
 */
package atws.ibkey.model.directdebit;

import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;
import AlvoVik.SeamlessListener;

import app.ThrottledLogger;
import app.login.SanitizedValue;
import app2.NamedRunnable;
import atws.ibkey.model.BaseIbKeyModel.ActionResult;
import atws.ibkey.model.BaseIbKeyModel.IbKeyAction;
import atws.ibkey.model.BaseIbKeyModel.StringResultListener;
import com.connection.util.AppLog;

/**
 * Action executes IbKeyDdAuthorizeDenyRequestAction() method
 * and translates callback to listener
 */
public class AuthorizeDenyRequestAction extends IbKeyAction {

    private final long requestId;
    /**
     * Child ids in the same order as getChildren(); an empty array when the request has no
     * children.
     */
    private final long[] requestIds;
    private final boolean authorize;
    private final SanitizedValue session;
    private final AuthorizeDenyListener listener;
    private final ThrottledLogger logger;

    protected AuthorizeDenyRequestAction(IbKeyClient api, boolean authorize, DirectDebitRequest request, SanitizedValue session, AuthorizeDenyListener listener) {
        super("IbKeyDdAuthorizeDenyRequestAction", api);
        this.listener = listener;
        this.logger = new ThrottledLogger(listener.getSessionKey() + " IBK:");
        this.authorize = authorize;
        this.requestId = request.getRequestId();
        DirectDebitRequest[] children = request.getChildren();
        this.requestIds = new long[children.length];
        // Runs backwards, but every index is written once, so the ids keep the order of the
        // children.
        for (int i = children.length - 1; i >= 0; i--) {
            requestIds[i] = children[i].getRequestId();
        }
        this.session = session;
    }

    @Override protected NamedRunnable createNotifier() {
        return new NamedRunnable("IbKeyDdAuthorizeDenyRequestAction notify") {
            @Override public void run() {
                listener.onDone();
            }
        };
    }

    @Override protected void execute(IbKeyClient api) {
        SeamlessListener authorizeDenyCallback = new SeamlessListener() {
            @Override
            public void onResult(boolean result) {
                notifyResult(new AuthorizeDenyResult(result));
                logger.logInfoFlag("***IbKeyDdAuthorizeDenyRequestAction() success; authorize = " + authorize, true);
                // The session string reaches the listener only on success, after the result was
                // delivered.
                listener.onResult(session.getValue());
            }

            @Override
            public void onError(ErrorCode code) {
                notifyResult(new AuthorizeDenyResult(code));
                logger.logSevere("***IbKeyDdAuthorizeDenyRequestAction() fail; authorize = " + authorize + "; error=" + code.getCode() + ":" + code.getDescription());
            }
        };

        logger.logInfoFlag("***IbKeyDdAuthorizeDenyRequestAction() started; authorize = " + authorize, true);
        // Authorizing sends the parent id and all child ids; denying sends only the parent id, and
        // the child ids are not used.
        if (authorize) {
            api.sendLongArrayEvent(AppLog.isInfoEnabled(), session.getValue(), requestId, requestIds, authorizeDenyCallback);
        } else {
            api.sendLongValue(AppLog.isInfoEnabled(), session.getValue(), requestId, authorizeDenyCallback);
        }
    }

    /**
     * Overloads the base notifyResult(): the listener receives the result first, so it is stored
     * before the base notification is triggered.
     */
    private void notifyResult(AuthorizeDenyResult result) {
        listener.onResult(result);
        notifyResult();
    }

    interface AuthorizeDenyListener extends StringResultListener {
        String getSessionKey();

        void onResult(AuthorizeDenyResult result);

        void onDone();
    }

    public static class AuthorizeDenyResult extends ActionResult {

        private final boolean authorized;

        public boolean isAuthorized() {
            return authorized;
        }

        public AuthorizeDenyResult(boolean authorized) {
            this.authorized = authorized;
        }

        public AuthorizeDenyResult(ErrorCode code) {
            super(code);
            // An error always reports not authorized.
            this.authorized = false;
        }
    }
}
