/*
 * Asks the IB Key api for a debit card's current spending limit through debitCardSetup, using the
 * card id and pin. The api answers on a FailureCallback. A limit becomes a SpendResult with a
 * display amount and expiry, and an error becomes a SpendResult that holds the ErrorCode. Either
 * way, the result goes to the SpendCallback first and notifyResult is called after, while the
 * notifier built here signals onSpendComplete. Two static flags can turn a real answer into the
 * opposite outcome.
 */
package atws.ibkey.model.debitcard;

import AlvoVik.ErrorCode;
import AlvoVik.FailureCallback;
import AlvoVik.IbKeyClient;

import app.SimulationFlag;
import app.ThrottledLogger;
import app.login.SanitizedValue;
import app2.NamedRunnable;

import atws.ibkey.model.BaseIbKeyModel;

import com.connection.util.AppLog;

public class HowMuchCanISpendAction extends BaseIbKeyModel.IbKeyAction {
    public static final SimulationFlag ALLOW_SPEND_SETTING = new SimulationFlag("Allow HowMuchCanISpend", true);
    /**
     * When this is true, a successful answer is replaced by an ErrorCode.ERROR result.
     */
    public static boolean simulateErrorResponse = false;
    /**
     * When this is true, an error answer is replaced by a success of 99999 USD whose expiry is the
     * current time.
     */
    public static boolean simulateOkResponse = false;
    private final SpendCallback callback;
    private final SanitizedValue pin;
    private final String cardId;
    private final ThrottledLogger logger;

    // spend result
    interface SpendCallback extends BaseIbKeyModel.StringResultListener {
        String getLogPrefix();
        void onSpendResult(SpendResult result);  // success or error
        void onSpendComplete();
    }

    /** Holds either the spend limit (onSuccess) or the {@link ErrorCode} (on Error) */
    public static class SpendResult extends BaseIbKeyModel.ActionResult {
        private final String displayAmount;
        private final long timestamp;

        public long getTimestamp() {
            return timestamp;
        }

        public String getDisplayAmount() {
            return displayAmount;
        }

        SpendResult(int amount, String currency, long expiry) {
            // timestamp holds the expiry time passed in, not an amount.
            this.timestamp = expiry;
            // For example, currency "USD" and amount 250 give "USD 250". The amount is shown as
            // the whole number it was passed as.
            displayAmount = currency + " " + amount;
        }

        SpendResult(ErrorCode errorCode) {
            super(errorCode);
            displayAmount = null;
            // -1 marks the error case, alongside a null displayAmount.
            timestamp = -1;
        }

        @Override
        public String toString() {
            return "HowMuchCanISpendResult";
        }

    }

    HowMuchCanISpendAction(IbKeyClient api, String cardId, String pin, SpendCallback callback) {
        super("HowMuchCanISpendAction", api);
        this.cardId = cardId;
        this.pin = new SanitizedValue(pin);
        this.callback = callback;
        logger = new ThrottledLogger(callback.getLogPrefix() + " IBK:");
    }

    @Override
    protected NamedRunnable createNotifier() {
        return new NamedRunnable("HowMuchCanISpendAction notify") {
            @Override
            public void run() {
                callback.onSpendComplete();
            }
        };
    }

    @Override
    protected void execute(IbKeyClient api) {
        FailureCallback listener = new FailureCallback() {
            @Override
            public void onError(ErrorCode errorCode) {
                logger.logSevere("***checkDCBalance.fail(); error=" +
                        errorCode.getCode() + ":" + errorCode.getDescription());
                if (simulateOkResponse) {
                    logger.logSevere("simulating Ok Response");
                    storeResult(new SpendResult(99999, "USD", System.currentTimeMillis()));
                } else {
                    storeResult(new SpendResult(errorCode));
                }
            }

            @Override
            public void onSpendingInfo(int tlimit, String tlimitcur, long texpiry) {
                logger.logInfo("***checkDCBalance() success");
                if (simulateErrorResponse) {
                    logger.logSevere("simulating error Response");
                    storeResult(new SpendResult(ErrorCode.ERROR));
                } else {
                    storeResult(new SpendResult(tlimit, tlimitcur, texpiry));
                    // The pin is passed back only after a real success, once the result is stored.
                    // Real and simulated errors both skip it.
                    callback.onResult(pin.getValue());
                }
            }

            private void storeResult(SpendResult result) {
                // The result reaches the callback before notifyResult, so that when the completion
                // notifier runs, the result is already parked.
                callback.onSpendResult(result);
                notifyResult();
            }
        };

        // The spending limit is requested through debitCardSetup, with the third argument passed
        // as null.
        api.debitCardSetup(AppLog.isInfoEnabled(), pin.getValue(), cardId, null, listener);
    }
}
