/*
 * Fetches all direct debit requests, grouped by account, through the IB Key client, with or
 * without a PIN session. Without a session it calls sendEvent; with one it calls sendTimedEvent
 * and adds the session string; both pass the PIN count. The success callback converts the raw
 * accounts into Account wrappers inside GetRequestsResult, which the listener gets before
 * notifyResult triggers onDone. A session string is reported only when a session was given.
 */
package atws.ibkey.model.directdebit;

import AlvoVik.AccountRequest;
import AlvoVik.AccountRequestsCallback;
import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;

import app.ThrottledLogger;
import app.login.SanitizedValue;
import app2.NamedRunnable;
import atws.ibkey.model.BaseIbKeyModel.IbKeyAction;
import atws.ibkey.model.BaseIbKeyModel.StringResultListener;
import com.connection.util.AppLog;

/**
 * Action executes IbKeyDdGetRequestsAction() method
 * and translates callback to listener
 */
public class GetRequestsAction extends IbKeyAction {

    /**
     * Passed unchanged to the API call and written to the start log line.
     */
    private final int pinCount;
    private final SanitizedValue session;
    private final GetRequestsListener listener;
    private final ThrottledLogger logger;

    protected GetRequestsAction(IbKeyClient api, int pinCount, SanitizedValue session, GetRequestsListener listener) {
        super("IbKeyDdGetRequestsAction", api);
        logger = new ThrottledLogger(listener.getSessionKey() + " IBK:");
        this.listener = listener;
        this.pinCount = pinCount;
        this.session = session;
    }

    @Override protected NamedRunnable createNotifier() {
        return new NamedRunnable("IbKeyDdGetRequestsAction notify") {
            @Override public void run() {
                listener.onDone();
            }
        };
    }

    @Override protected void execute(IbKeyClient api) {
        logger.logInfoFlag("***directDebitsGetTransactions() started " + (session == null ? "without" : "with") + " pin count = " + pinCount, true);
        AccountRequestsCallback accountsCallback = new AccountRequestsCallback() {
            @Override public void onAccountRequests(AccountRequest[] accounts) {
                // The result is built first, so the per-account request counts are logged ahead of
                // the success line.
                notifyResult(new GetRequestsResult(accounts, logger));
                logger.logInfoFlag("***directDebitsGetTransactions() success " + (session == null ? "without" : "with") + " pin", true);
                if (session != null) {
                    listener.onResult(session.getValue());
                }
            }

            @Override public void onError(ErrorCode code) {
                notifyResult(new GetRequestsResult(code));
                logger.logSevere("***directDebitsGetTransactions() fail " + (session == null ? "without" : "with") + " pin; error = " + code);
            }
        };
        if (session == null) {
            // The -1 and the PIN count go through as given in both branches; only the added
            // session string differs.
            api.sendEvent(AppLog.isInfoEnabled(), -1, pinCount, accountsCallback);
        } else {
            api.sendTimedEvent(AppLog.isInfoEnabled(), session.getValue(), -1, pinCount, accountsCallback);
        }
    }

    private void notifyResult(GetRequestsResult result) {
        listener.onResult(result);
        notifyResult();
    }

    interface GetRequestsListener extends StringResultListener {

        String getSessionKey();

        void onResult(GetRequestsResult result);

        void onDone();
    }

    public static class GetRequestsResult extends DirectDebitManager.DirectDebitResult {

        private final Account[] accounts;

        public Account[] getAccounts() {
            return accounts;
        }

        /**
         * Wraps each raw account in order and logs one count per account, e.g. two accounts
         * holding 3 and 0 requests log "accounts.length = 2; requests/account = 3; 0; ". An empty
         * array logs a count of 0 and no per-account entries.
         */
        GetRequestsResult(AccountRequest[] array, ThrottledLogger logger) {
            accounts = new Account[array.length];
            StringBuilder sb = new StringBuilder();
            sb.append("accounts.length = ").append(array.length).append("; ");
            sb.append("requests/account = ");
            for (int i = 0; i < accounts.length; i++) {
                accounts[i] = new Account(array[i]);
                sb.append(accounts[i].getRequests().length).append("; ");
            }
            logger.logInfoFlag(sb.toString(), true);
        }

        GetRequestsResult(ErrorCode code) {
            super(code);
            // Error results have null accounts, so callers must check the error before reading
            // getAccounts.
            this.accounts = null;
        }
    }
}
