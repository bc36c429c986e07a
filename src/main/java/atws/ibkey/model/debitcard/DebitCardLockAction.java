package atws.ibkey.model.debitcard;

import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;
import AlvoVik.SeamlessListener;

import app.ThrottledLogger;
import app.login.SanitizedValue;
import app2.NamedRunnable;

import atws.ibkey.model.BaseIbKeyModel;

import com.connection.util.AppLog;

/**
 * Invokes {@link IbKeyClient#debitCardLockOrUnlock(boolean, String, String, boolean, SeamlessListener)}.
 * <p/>
 * If success - creates {@link LockResult} and invokes {@link LockCallback#
 * onResult(String)} and {@link LockCallback#onLockResult(LockResult)}.
 * <p/>
 * If error - stores {@link ErrorCode} in {@link LockResult} and invokes {@link LockCallback#
 * onLockResult(LockResult)}.
 */
public class DebitCardLockAction extends BaseIbKeyModel.IbKeyAction {

    private final LockCallback callback;
    private final boolean lock;
    private final String cardId;
    /**
     * The pin is kept wrapped in a SanitizedValue rather than as a plain field.
     */
    private final SanitizedValue pin = new SanitizedValue();
    private final ThrottledLogger logger;

    // disable result
    interface LockCallback extends BaseIbKeyModel.StringResultListener {
        String getLogPrefix();
        void onLockResult(LockResult result);  // success or error
        void onLockComplete();
    }

    /** Holds either if card was enabled/disabled (onSuccess) or the {@link ErrorCode} (on Error) */
    public static class LockResult extends BaseIbKeyModel.ActionResult {
        private final String cardId;

        public boolean isLocked() {
            return locked;
        }

        private final boolean locked;

        public String getCardId() {
            return cardId;
        }

        LockResult(String cardId, boolean locked) {
            this.cardId = cardId;
            this.locked = locked;
        }

        LockResult(ErrorCode errorCode) {
            super(errorCode);
            cardId = null;
            this.locked = false;
        }
    }


    DebitCardLockAction(IbKeyClient client, String cardId, String pin, boolean lock, LockCallback callback) {
        super("DisableEnableCardAction", client);
        this.lock = lock;
        this.cardId = cardId;
        this.pin.setValue(pin);
        this.callback = callback;
        logger = new ThrottledLogger(callback.getLogPrefix() + " IBK:");
    }

    @Override
    protected NamedRunnable createNotifier() {
        return new NamedRunnable("DisableEnableCardAction notify") {
            @Override
            public void run() {
              // The notifier only signals completion; the result itself was already handed over
              // through onLockResult in storeResult.
              callback.onLockComplete();
            }
        };
    }

    @Override
    protected void execute(IbKeyClient api) {
        SeamlessListener listener = new SeamlessListener() {
            @Override
            public void onError(ErrorCode errorCode) {
                logger.logSevere("***debitCardLockOrUnlock.fail(); error=" +
                        errorCode.getCode() + ":" + errorCode.getDescription());
                storeResult(new LockResult(errorCode));
            }

            @Override
            public void onResult(boolean success) {
                logger.logInfo("***debitCardLockOrUnlock() success; result=" + success);
                // A success records the requested lock state; a refused one is an error.
                storeResult(success ? new LockResult(cardId, lock) : new LockResult(ErrorCode.ERROR));
                // The pin is reported only when the call completes, after the result is stored.
                callback.onResult(pin.getValue());
            }

            // The result goes to the callback before notifyResult(), so onLockComplete finds it
            // already in place.
            private void storeResult(LockResult result) {
                callback.onLockResult(result);
                notifyResult();
            }
        };
        api.debitCardLockOrUnlock(AppLog.isInfoEnabled(),
                pin.getValue(), cardId, lock, listener);
    }
}
