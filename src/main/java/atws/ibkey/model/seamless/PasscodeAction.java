package atws.ibkey.model.seamless;

import AlvoVik.ChallengeListener;
import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;

import app.ThrottledLogger;
import app.login.SanitizedValue;
import app2.NamedRunnable;

import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyModelManager;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Encapsulates extended api.generate().
 *
 * If success - creates {@link PasscodeResult} and invokes {@link PasscodeCallback#onPasscodeResult(PasscodeResult)};
 * {@link BaseIbKeyModel.StringResultListener#onResult(String)} is invoked unless the api reports otherwise.
 *
 * If error - stores {@link ErrorCode} in {@link PasscodeResult} and invokes {@link
 * PasscodeCallback#onPasscodeResult(PasscodeResult)}.
 */
public class PasscodeAction extends BaseIbKeyModel.IbKeyAction {
    private final PasscodeCallback callback;
    private final boolean forceNew;
    private final SanitizedValue passcode;
    private final SanitizedValue userName;
    /**
     * Holds the outcome between the api callback and the notifier; cleared when it is delivered,
     * so each result reaches the callback at most once.
     */
    private AtomicReference<PasscodeResult> pendingResult = new AtomicReference<PasscodeResult>();

    private final ThrottledLogger logger;

    public PasscodeAction(IbKeyClient client, String userName, String passcode, boolean forceNew,
            PasscodeCallback callback) {
        super("GeneratePasscodeAction", client);
        this.callback = callback;
        // A null passcode becomes an empty value, so getValue() never hands null to generate.
        this.passcode = new SanitizedValue(passcode != null ? passcode : "");
        this.userName = new SanitizedValue(userName);
        this.forceNew = forceNew;
        logger = new ThrottledLogger(callback.getLogPrefix() + " IBK:");
    }

    @Override
    protected final NamedRunnable createNotifier() {
        return new NamedRunnable("GeneratePasscodeAction notify") {
            @Override
            public void run() {
                // getAndSet(null) hands over the stored result and clears it in one step, so a
                // second run delivers null rather than repeating the old result.
                callback.onPasscodeResult(pendingResult.getAndSet(null));
            }
        };
    }

    @Override
    protected void execute(IbKeyClient api) {
        api.generate(IbKeyModelManager.isEnabled(), forceNew, userName.getValue(), passcode.getValue(), null,
                new ChallengeListener() {
                    @Override
                    public void onChallenge(String challenge, boolean allow24HourLogoff) {
                        logger.logInfoFlag("***generate() success!", true);
                        storeResult(new PasscodeResult(challenge));
                        // The user name is reported only when the api does not allow the 24-hour
                        // logoff.
                        if (!allow24HourLogoff) {
                            callback.onResult(userName.getValue());
                        }
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {
                        logger.logSevere("***generate() fail: " + errorCode);
                        storeResult(new PasscodeResult(errorCode));
                    }

                    // The result is stored before notifyResult(), so the notifier finds it in
                    // place.
                    void storeResult(PasscodeResult result) {
                        pendingResult.set(result);
                        notifyResult();
                    }
                });
    }

    /**
     * callback for client-side passcode generation.
     *
     * if success - {@link #onResult(String)} may be invoked with the same user name submitted by {@link
     * PasscodeAction}
     *
     * Both success and error result provide {@link PasscodeResult}. If error - {@link
     * PasscodeResult} will hold the relevant {@link ErrorCode}.
     */
    public interface PasscodeCallback extends BaseIbKeyModel.StringResultListener {
        String getLogPrefix();

        /**
         * On error the result holds an ErrorCode and its passcode is null.
         */
        void onPasscodeResult(PasscodeResult result); // success or error
    }

    /** Holds either a secure token challenge (onSuccess) or the {@link ErrorCode} (on Error) */
    public static class PasscodeResult extends BaseIbKeyModel.ActionResult {
        private final SanitizedValue passcode;

        public String getPasscodeText() {
            return passcode.getValue();
        }

        public SanitizedValue getPasscode() {
            return passcode;
        }

        PasscodeResult(String passcode) {
            this.passcode = new SanitizedValue(passcode);
        }

        PasscodeResult(ErrorCode errorCode) {
            super(errorCode);
            // No passcode on error, so getPasscodeText() would throw here; check the error state
            // first.
            passcode = null;
        }
    }
}
