/*
 * Drives a challenge sign-in flow over IbKeyClient: requestChallengeSession reads a session id and
 * verifier, submitChallenge turns them into a passcode, and requestPassword fetches a linked
 * account's masked number. Each background action stores its outcome, in pendingChallenge or in an
 * AtomicReference, and then triggers a notifier. The notifier hands the outcome to the registered
 * ChallengeListener, or keeps it when no listener is attached. setListener replays all four kinds
 * of pending notification, so a screen that attaches late still receives results produced while it
 * was away. A delivered password result whose hasValue() is false starts a five-minute
 * ExpiryTimer; when it ends, the model is marked expired and the listener is asked to start
 * migration.
 */
package atws.ibkey.model;

import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;
import AlvoVik.LinkedAccount;
import AlvoVik.PairCallback;
import AlvoVik.AccountCallback;

import android.os.CountDownTimer;

import app.LogUtils;

import app2.NamedRunnable;

import app.login.SanitizedValue;

import atws.ibkey.model.seamless.PasscodeAction;
import atws.shared.util.StringParcelable;

import java.util.concurrent.atomic.AtomicReference;

public class ChallengeModel extends BaseIbKeyModel {

    /**
     * Tag prefix for this model's log lines, registered through registerId and returned by
     * getTagPrefix.
     */
    static public String key = registerId("NPWD");
    private ChallengeListener listener;
    /**
     * Challenge result that arrived while no listener was attached; setListener hands it over and
     * clears it.
     */
    private PasscodeAction.PasscodeResult pendingChallenge;
    /**
     * Set by ExpiryTimer.onFinish; while true, each notifyClearPassword call with a listener
     * attached fires onStartMigrateClicked.
     */
    private boolean expired;
    private CountDownTimer expiryTimer;
    /**
     * Each AtomicReference holds one undelivered result; a newer result replaces an older one not
     * yet delivered, and getAndSet(null) on delivery means each result is handed out at most once.
     */
    private final AtomicReference<ChallengeResult> challengeResult = new AtomicReference<>();
    private final AtomicReference<PasswordResult> passwordResult = new AtomicReference<>();

    @Override
    protected String getTagPrefix() {
        return key;
    }

    protected ChallengeModel(IbKeyModelManager manager, String token) {
        super(manager, token);
    }

    /**
     * Cancels any running countdown and drops the reference, so startTimer and flush can call it
     * whether or not a timer exists.
     */
    private void cancelTimer() {
        if (expiryTimer != null) {
            expiryTimer.cancel();
            expiryTimer = null;
        }
    }

    @Override
    public void flush() {
        // Stopping the timer first keeps a countdown from setting expired and calling the listener
        // after the model is flushed.
        cancelTimer();
        super.flush();
    }

    /**
     * Stores the listener only when isUsable() returns false; otherwise it logs and leaves the
     * current listener in place.
     */
    public void setListener(ChallengeListener activatedListener) {
        if (isUsable()) {
            log.logRecord("Attempt to register to deactivated model!" + getTag());
        } else {
            listener = activatedListener;
            // check for pending result notification
            if (listener != null ) {
                // Replays held results in a fixed order: challenge result, challenge request,
                // password result, then expiry. Every notify method except the expiry one calls
                // the listener even when nothing is pending, so listener methods must accept null.
                notifyChallengeResult(pendingChallenge);
                notifyChallengeRequest();
                notifyPasswordResult();
                notifyClearPassword();
            }
        }
    }

    /**
     * Starts a background read of the challenge for this session; the outcome lands in
     * challengeResult and reaches the listener through onChallengeRequested.
     */
    public void requestChallengeSession(String sessionId) {
        isReady();
        new RequestChallengeAction(getApi(), sessionId).start();
    }

    public void submitChallenge(String sessionId, String verifier) {
        // The passcode string goes to report, while the structured PasscodeResult goes through
        // notifyChallengeResult, where it is held if no listener is attached.
        new PasscodeAction(getApi(), sessionId, verifier, false, new PasscodeAction.PasscodeCallback() {
            @Override
            public String getLogPrefix() {
                return getTagPrefix();
            }

            @Override
            public void onResult(String passcode) {
                report(passcode, false);
            }

            @Override
            public void onPasscodeResult(PasscodeAction.PasscodeResult result) {
                notifyChallengeResult(result);
            }
        }).start();
    }

    /**
     * The outcome is stored in passwordResult and delivered through onPasswordRequested.
     */
    public void requestPassword(final SanitizedValue userName) {
        new RequestPasswordAction(getApi(), userName).start();
    }

    private void notifyChallengeResult(PasscodeAction.PasscodeResult result) {
        // The result is stored first, so a missing listener leaves it pending; with a listener it
        // is delivered and cleared at once. A null argument also wipes any earlier pending result.
        pendingChallenge = result;
        if (listener != null) {
            listener.onChallengeResult(pendingChallenge);
            pendingChallenge = null;
        } else if (pendingChallenge != null) {
            log.logValue("notifyChallengeResult notification skipped due to missing listener." + getTag(), true);
        }
    }

    private void notifyChallengeRequest() {
        if (listener != null) {
            listener.onChallengeRequested(challengeResult.getAndSet(null));
        } else if (challengeResult.get() != null) {
            log.logValue("notifyRequestChallengeResult notification skipped due to missing listener." + getTag(), true);
        }
    }

    private void notifyPasswordResult() {
        if (listener != null) {
            // Taking and clearing in one step means a second call, for example from a later
            // setListener, passes null instead of repeating the result.
            PasswordResult user = passwordResult.getAndSet(null);
            if (user != null) {
                if (!user.hasValue()) { // start the timer that clears the password
                    // 5 * 60 * 1000 = 300,000 ms, five minutes; startTimer cancels any countdown
                    // already running, so a new result restarts the full period.
                    startTimer(5 * 60 * 1000);
                }
            }
            listener.onPasswordRequested(user);
        } else if (passwordResult.get() != null) {
            log.logValue("notifyRequestPasswordResult notification skipped due to missing listener." + getTag(), true);
        }
    }

    private void notifyClearPassword() {
        if (listener != null) {
            // expired is not cleared after delivery here, so while it stays true every listener
            // registration calls onStartMigrateClicked again.
            if (expired) {
                listener.onStartMigrateClicked();
            }
        } else if (expired) {
            log.logValue("notifyClearPassword notification skipped due to missing listener." + getTag(), true);
        }
    }

    private void startTimer(long period) {
        cancelTimer();
        // Duration and tick interval are both period, and onTick is empty, so only the finish has
        // any effect.
        expiryTimer = new ExpiryTimer(period, period);
        expiryTimer.start();
    }

    /**
     * Callbacks arrive through the notify methods; the result arguments can be null when
     * setListener replays with nothing pending.
     */
    public interface ChallengeListener {
        void onChallengeRequested(ChallengeResult result);
        void onChallengeResult(PasscodeAction.PasscodeResult result);
        void onPasswordRequested(PasswordResult result);
        void onStartMigrateClicked();
    }

    /**
     * On success, password holds the account's masked number wrapped in StringParcelable; the
     * error constructor leaves it null, so getPassword returns null for an error result.
     */
    public class PasswordResult extends ActionResult {

        private final StringParcelable password;
        public StringParcelable getPassword() {
            return password;
        }

        public PasswordResult(String password) {
            this.password = new StringParcelable(password);
        }

        public PasswordResult(ErrorCode errorCode) {
            super(errorCode);
            this.password = null;
        }
    }

    /**
     * One-shot countdown started by startTimer; its finish marks the model expired and notifies
     * the listener.
     */
    private class ExpiryTimer extends CountDownTimer {

        ExpiryTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            expired = true;
            notifyClearPassword();
        }
    }

    /**
     * On success, this holds the session id wrapped in SanitizedValue plus the verifier; the error
     * constructor leaves both null. Call getSessionId only on a success result, since it
     * dereferences session.
     */
    public class ChallengeResult extends ActionResult {

        private final SanitizedValue session;
        private final String verifier;

        public String getSessionId() {
            return session.getValue();
        }

        public ChallengeResult(String sessionId, String verifier) {
            this.session = new SanitizedValue(sessionId);
            this.verifier = verifier;
        }

        public ChallengeResult(ErrorCode errorCode) {
            super(errorCode);
            this.session = null;
            this.verifier = null;
        }
    }

    private class RequestChallengeAction extends IbKeyAction {

        private final String sessionId;

        RequestChallengeAction(IbKeyClient api, String sessionId) {
            super("RequestChallengeAction", api);
            this.sessionId = sessionId;
        }

        @Override
        protected final NamedRunnable createNotifier() {
            // Runs notifyChallengeRequest, which delivers challengeResult to the listener or keeps
            // it if none is attached.
            return new NamedRunnable("RequestChallengeAction notify") {
                @Override
                public void run() {
                    notifyChallengeRequest();
                }
            };
        }

        @Override
        protected void execute(IbKeyClient api) {
            log.logValue("RequestChallengeAction started; sessionId = " + sessionId, true);

            // Both callbacks store a ChallengeResult before calling notifyResult, so the notifier
            // reading challengeResult finds it already set.
            api.initDataRead(LogUtils.isRecording(), sessionId, new PairCallback() {
                @Override
                public void onError(ErrorCode errorCode) {
                    log.logRecord("***RequestChallengeAction fail*** error: " + errorCode);
                    challengeResult.set(new ChallengeResult(errorCode));
                    notifyResult();
                }

                @Override
                public void onPair(String s, String s2) {
                    log.logValue("***RequestChallengeAction success", true);
                    // The first onPair value becomes the session id and the second becomes the
                    // verifier.
                    challengeResult.set(new ChallengeResult(s, s2));
                    notifyResult();
                }
            });
        }
    }

    private class RequestPasswordAction extends IbKeyAction {

        private final SanitizedValue request;

        RequestPasswordAction(IbKeyClient api, SanitizedValue request) {
            super("RequestPasswordAction", api);
            this.request = request;
        }

        @Override
        protected final NamedRunnable createNotifier() {
            return new NamedRunnable("RequestPasswordAction notify") {
                @Override
                public void run() {
                    notifyPasswordResult();
                }
            };
        }

        @Override
        protected void execute(IbKeyClient api) {
            log.logValue("RequestPasswordAction started", true);

            AccountCallback cb = new AccountCallback() {

                @Override
                public void onError(ErrorCode errorCode) {
                    log.logRecord("***RequestPasswordAction fail*** error: " + errorCode);
                    passwordResult.set(new PasswordResult(errorCode));
                    notifyResult();
                }

                @Override
                public void onAccount(LinkedAccount account) {
                    log.logValue("***RequestPasswordAction success", true);
                    // The password result carries the linked account's maskedNumber.
                    passwordResult.set(new PasswordResult(account.maskedNumber));
                    notifyResult();
                }
            };

            // The stored user name is unwrapped only at this call, and the recording flag from
            // LogUtils is passed along as the first argument.
            api.completeDataRead(LogUtils.isRecording(), request.getValue(), cb);
        }
    }
}
