/*
 * Runs one debit card preauthorization through the IB Key client and reports back through a
 * PreauthListener. execute unpacks the PreauthParams parts and the session into the API call. The
 * success callback parses the returned message as a timeout in seconds, while the error callback
 * wraps the error code. Either way the result goes to the listener before notifyResult, and the
 * notifier then calls onDone; on success only, the session string is handed to the listener last.
 */
package atws.ibkey.model.debitcard;

import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;
import AlvoVik.StatusCallback2;
import AlvoVik.VerificationMethod;

import app.ThrottledLogger;
import app.login.SanitizedValue;
import app2.NamedRunnable;
import atws.ibkey.model.BaseIbKeyModel.ActionResult;
import atws.ibkey.model.BaseIbKeyModel.IbKeyAction;
import atws.ibkey.model.BaseIbKeyModel.StringResultListener;
import com.connection.util.AppLog;

/**
 * Action executes IB Key debit card preauthorization
 * and translates callback to listener
 */
public class PreauthorizeAction extends IbKeyAction {

    private final String accountId;
    private final PreauthParams merchant;
    /**
     * Holds the session string passed to the constructor; it is read again when the call starts
     * and after a successful reply.
     */
    private final SanitizedValue session = new SanitizedValue();
    private final PreauthListener listener;
    private final ThrottledLogger logger;

    PreauthorizeAction(IbKeyClient api, String accountId, PreauthParams merchant, String session, PreauthListener listener) {
        super("PreauthorizeAction", api);
        this.accountId = accountId;
        this.merchant = merchant;
        this.session.setValue(session);
        this.listener = listener;
        // The log prefix comes from the listener's session key, so the listener must be non-null
        // at construction.
        logger = new ThrottledLogger(listener.getSessionKey() + " IBK:");
    }

    @Override protected final NamedRunnable createNotifier() {
        return new NamedRunnable("PreauthorizeAction notify") {
            @Override public void run() {
                listener.onDone();
            }
        };
    }

    @Override protected void execute(IbKeyClient api) {
        logger.logInfoFlag("PreauthorizeAction started", true);
        VerificationMethod verificationMethod = merchant.getType();
        // The three parts map in order to the account name, merchant name and verification value
        // arguments of the API call.
        String acctName = merchant.getFirstPart();
        String merchantName = merchant.getSecondPart();
        String verificationValue = merchant.getThirdPart();
        String txnSession = session.getValue();

        String acctId = accountId;
        api.preAuthorizeDebitCardTransaction(AppLog.isInfoEnabled(), acctName, merchantName, acctId, verificationMethod, verificationValue, txnSession,
                new StatusCallback2() {
                    @Override public void onStatus(boolean result, String resultMessage) {
                        logger.logInfo("***preauthorizeDebitCard() success; result=" + result + "; expiration=" + resultMessage);
                        // resultMessage must be a decimal count of seconds, e.g. "300" gives 300;
                        // Long.parseLong throws otherwise, before anything reaches the listener.
                        long transactionTimeoutSec = Long.parseLong(resultMessage);
                        deliver(new PreauthResult(transactionTimeoutSec));
                        listener.onResult(session.getValue());
                    }

                    @Override public void onError(ErrorCode code) {
                        logger.logSevere("***preauthorizeDebitCard() fail; error=" + code.getCode() + ":" + code.getDescription());
                        deliver(new PreauthResult(code));
                    }
                    private void deliver(PreauthResult result) {
                        listener.onResult(result);
                        notifyResult();
                    }
                });
    }

    interface PreauthListener extends StringResultListener {
        String getSessionKey();
        void onResult(PreauthResult result);
        void onDone();
    }

    public static class PreauthResult extends ActionResult {

        private final long expiration;

        public long getExpiration() {
            return expiration;
        }

        PreauthResult(long expiration) {
            this.expiration = expiration;
        }

        PreauthResult(ErrorCode code) {
            super(code);
            // -1 marks that no expiration was received.
            this.expiration = -1;
        }
    }
}
