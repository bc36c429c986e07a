/*
 * Drives the seamless login challenge with the IB Key api in three steps. generatePasscode creates
 * a passcode challenge, startSeamless waits for challenge messages and verifies them, and
 * finishSeamless activates the session with a challenge. Each step runs as an action whose
 * listener parks the outcome, and the action's notifier then hands it to the single
 * ChallengeCallback. Outcomes that arrive while no callback is set are kept, one per step, and
 * replayed by setChallengeCallback. A verified start message also records the active challenge,
 * which getActiveChallenge returns.
 */
package atws.ibkey.model.seamless;

import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;
import AlvoVik.MessageListener;
import AlvoVik.SeamlessListener;

import app.LogUtils;
import app.login.SanitizedValue;
import app2.NamedRunnable;

import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyModelManager;
import atws.shared.app.BaseClient;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import pricing.TradingControl;

public class SeamlessChallengeModel extends BaseIbKeyModel {
    /**
     * When this is true, a startSeamless error is reported as a success and a fixed challenge is
     * made the active one.
     */
    public static boolean simulateSuccessOnFailure = false;
    public static final String TAG = registerId("CH");

    private ChallengeCallback challengeCallback;

    /**
     * The passcode result waiting for a callback. Unlike the other two pending results, it is a
     * plain field rather than an AtomicReference.
     */
    private PasscodeAction.PasscodeResult challengeResult; // temporary
    /**
     * Set only inside StartSeamlessAction. It starts null even though the constructor receives an
     * active challenge, because that argument goes only to the base model.
     */
    private SanitizedValue activeChallenge;
    private AtomicReference<SeamlessChallengeResult> pendingStartResult = new AtomicReference<SeamlessChallengeResult>();
    /**
     * The finish outcome: an ActionResult built without an ErrorCode on success, and with one on
     * error.
     */
    private AtomicReference<ActionResult> pendingFinishResult = new AtomicReference<ActionResult>();

    public SeamlessChallengeModel(IbKeyModelManager manager, String activeChallenge) {
        super(manager, activeChallenge);
    }

    protected String getTagPrefix() {
        return TAG;
    }

    public String getActiveChallenge() {
        return activeChallenge != null ? activeChallenge.getValue() : null;
    }

    public boolean verifyChallenge(String challenge, String verifier) {
        // Delegates to the api and passes the current online state. The start step also calls this
        // for each challenge message.
        return getApi().verifyChallenge(isOnline(), challenge, verifier);
    }

    public void setChallengeCallback(ChallengeCallback challengeCallback) {
        log.trace("setChallengeCallback callback=" + challengeCallback);
        this.challengeCallback = challengeCallback;
        if (challengeCallback != null) {
            // Passing the field to notifyChallengeResult stores it again and delivers it. Every
            // replay here delivers null for a step with nothing pending, so the callback must
            // accept null.
            notifyChallengeResult(challengeResult); // temp result
            notifyStartSeamlessResult();
            notifyFinishSeamlessResult();
        }
    }

    /** step 1 : trigger passcode generation. outcome: {@link #challengeResult} */
    public void generatePasscode(String userName, String password) {
        isReady();
        // forceNew is passed as true, so the api is asked for a new passcode.
        new PasscodeAction(getApi(), userName, password, true, new PasscodeAction.PasscodeCallback() {
            @Override
            public String getLogPrefix() {
                return SeamlessChallengeModel.this.getTagPrefix();
            }

            @Override
            public void onResult(String userName) {
                // The action calls this with the submitted user name only when the api reports
                // that the 24-hour logoff is not allowed.
                reportIfChanged(userName, log);
            }

            @Override
            public void onPasscodeResult(PasscodeAction.PasscodeResult result) {
                notifyChallengeResult(result);
            }
        }).start();
    }

    private void notifyChallengeResult(PasscodeAction.PasscodeResult challengeResult) {
        SeamlessChallengeModel ths = this;
        // The result is stored first so that it survives when no callback is set. With a callback
        // present, it is delivered and then cleared.
        ths.challengeResult = challengeResult;
        ChallengeCallback callback = ths.challengeCallback;
        if (callback != null) {
            callback.onPasscodeChallenge(ths.challengeResult);
            ths.challengeResult = null;
        } else if (ths.challengeResult != null) {
            ths.log.logWithFlag("notifyChallengeResult notification skipped due to missing listener." +
                    getTag(), true);
        }

    }

    private void notifyStartSeamlessResult() {
        ChallengeCallback callback = challengeCallback;
        if (callback != null) {
            callback.onSeamlessChallenge(pendingStartResult.getAndSet(null));
        } else if (pendingStartResult.get() != null) {
            log.logWithFlag("notifyStartSeamlessResult notification skipped due to missing listener." +
                    getTag(), true);
        }
    }

    private void notifyFinishSeamlessResult() {
        ChallengeCallback callback = challengeCallback;
        if (callback != null) {
            ActionResult result = pendingFinishResult.getAndSet(null);
            // A non-null result whose hasValue() is false starts the BaseClient seamless timer
            // before the callback runs. A null result, meaning nothing was pending, starts no
            // timer.
            if (result != null && !result.hasValue()) {
                BaseClient.startSeamlessTimer();
            }
            callback.onActionResult(result);
        } else if (pendingFinishResult.get() != null) {
            log.logWithFlag("notifyFinishSeamlessResult notification skipped due to missing listener." +
                    getTag(), true);
        }
    }

    /**
     * Step 2. invoke {@link IbKeyClient#startSeamless(boolean,
     * String, Date, MessageListener)} Callbacks: multiple invocations of {@link MessageListener}.
     */
    public void startSeamless(String accountId, long challengeTime) {
        // challengeTime is turned into a Date for the api, and each outcome reaches the callback
        // through pendingStartResult.
        new StartSeamlessAction(getApi(), accountId, challengeTime).start();
    }

    /**
     * Step 3. (attempt to) activate the seamless session with the {@link IbKeyClient}.
     */
    public void finishSeamless(String challenge) {
        // The outcome reaches the callback through pendingFinishResult and
        // notifyFinishSeamlessResult.
        new FinishSeamlessAction(getApi(), challenge).start();
    }

    /**
     * Invokes {@link IbKeyClient#finishSeamlessOutsideSource(boolean, String,
     * SeamlessListener)} with the provided challenge.
     */
    private class FinishSeamlessAction extends IbKeyAction {

        // user input
        private final SanitizedValue challenge;

        FinishSeamlessAction(IbKeyClient api, String challenge) {
            super("FinishSeamlessAction", api);
            this.challenge = new SanitizedValue(challenge);
        }

        @Override
        protected NamedRunnable createNotifier() {
            return new NamedRunnable("FinishSeamlessAction notify") {
                @Override
                public void run() {
                    notifyFinishSeamlessResult();
                }
            };
        }

        @Override
        protected void execute(IbKeyClient api) {
            api.finishSeamlessOutsideSource(LogUtils.isRecording(), challenge.getValue(), new SeamlessListener() {
                @Override
                public void onResult(boolean success) {
                    log.logWithFlag("***finishSeamlessOutsideSource() success!", true);
                    // The boolean is not checked, so any onResult call is stored as a plain
                    // ActionResult.
                    storeResult(new ActionResult());
                }

                @Override
                public void onError(ErrorCode error) {
                    log.error("***finishSeamlessOutsideSource() fail: " + error);
                    storeResult(new ActionResult(error));
                }

                void storeResult(ActionResult result) {
                    // The result is parked before notifyResult, so that notifyFinishSeamlessResult
                    // in the notifier can deliver it or keep it for a later callback.
                    pendingFinishResult.set(result);
                    notifyResult();
                }
            });
        }
    }

    /** Holds either the ignored flag (on success) or the {@link ErrorCode} (on Error) */
    public static class SeamlessChallengeResult extends ActionResult {
        /*
         * true if the received challenge matched the last SDSA challenge and the seamless attempt was ignored.
         */
        private final boolean ignored;

        public boolean isIgnored() {
            return ignored;
        }

        /**
         * The no-argument form is the ordinary success: not ignored, and with no error.
         */
        SeamlessChallengeResult() {
            this(false);
        }

        SeamlessChallengeResult(boolean ignored) {
            this.ignored = ignored;
        }

        /**
         * An error result is never marked as ignored.
         */
        SeamlessChallengeResult(ErrorCode errorCode) {
            super(errorCode);
            this.ignored = false;
        }
    }

    /**
     * Invokes {@link IbKeyClient#startSeamless(boolean, String, Date, MessageListener)}.
     * a proper challenge string results in
     * {@link ChallengeCallback#onSeamlessChallenge(SeamlessChallengeModel.SeamlessChallengeResult)}
     * for each such occurrence.
     *
     * if {@link SeamlessChallengeModel#simulateSuccessOnFailure} is set - a failure is reported as
     * success with a dummy challenge.
     */
    private class StartSeamlessAction extends IbKeyAction {

        private final SanitizedValue accountId;
        private final long startTime;

        StartSeamlessAction(IbKeyClient api, String accountId, long startTime) {
            super("StartSeamlessAction", api);
            this.accountId = new SanitizedValue(accountId);
            this.startTime = startTime;
        }

        @Override
        protected NamedRunnable createNotifier() {
            return new NamedRunnable("StartSeamlessAction notify") {
                @Override
                public void run() {
                    notifyStartSeamlessResult();
                }
            };
        }

        @Override
        protected void execute(IbKeyClient api) {
            // The listener may be called more than once. Each storeResult overwrites
            // pendingStartResult, so a result that has not yet been delivered is replaced by the
            // next one.
            api.startSeamless(LogUtils.isRecording(), accountId.getValue(), new Date(startTime),
                    new MessageListener() {
                        @Override
                        public void onDetailedMessage(String challenge, String callback, String verifier, boolean isPasscode) {
                            // Detailed messages are only logged. They store no result and trigger
                            // no notification.
                            log.logWithFlag(("***startSeamless.mobileTWS() challenge=" + challenge) +
                                    "; twsCallback=" + callback +
                                    "; verifier=" + verifier +
                                    "; chgDevEnabled=" + isPasscode, true);
                        }

                        @Override
                        public void onMessage(String challenge, String verifier) {
                            log.logWithFlag(("***startSeamless.outsideSeamless() challenge=" + challenge) +
                                    "; verifier=" + verifier, true);
                            // a challenge equal to the last SDSA challenge is ignored
                            String lastSdsaChallenge = TradingControl.getInstance().getLastChallenge();
                            if (LogUtils.isNotEmpty(lastSdsaChallenge)) {
                                // Spaces are removed from the SDSA challenge before comparing,
                                // e.g. "123 456" becomes "123456". The incoming challenge is
                                // compared exactly as received.
                                lastSdsaChallenge = lastSdsaChallenge.replace(" ", "");
                                if (LogUtils.equalsOrBothEmpty(challenge, lastSdsaChallenge)) {
                                    log.warn(" lastSdsaChallenge=" + lastSdsaChallenge +
                                            "; challenge=" + challenge + "; ignoring seamless attempt");
                                    // An ignored attempt is stored as a non-error result with
                                    // isIgnored() true, and activeChallenge is left unchanged.
                                    storeResult(new SeamlessChallengeResult(true));
                                    return;
                                }
                            }
                            // This is reached only when there is no last SDSA challenge or it
                            // differs from the incoming one.
                            if (verifyChallenge(challenge, verifier)) {
                                // activeChallenge is set only after the credentials pass
                                // validateCredentials, before the result is posted.
                                activeChallenge = new SanitizedValue(challenge);
                                storeResult(new SeamlessChallengeResult());
                            } else {
                                log.error("verifyChallenge failed");
                                // A failed verification stores the generic ErrorCode.ERROR and
                                // leaves the previous active challenge in place.
                                storeResult(new SeamlessChallengeResult(ErrorCode.ERROR));
                            }
                        }

                        @Override
                        public void onError(ErrorCode errorCode) {
                            log.error("***startSeamless.fail(): " + errorCode);
                            if (simulateSuccessOnFailure) {
                                log.error("SIMULATING success startSeamless.");
                                // The fixed challenge becomes the active one, as a verified
                                // message's challenge would.
                                activeChallenge = new SanitizedValue("999999");
                                storeResult(new SeamlessChallengeResult());
                            } else {
                                storeResult(new SeamlessChallengeResult(errorCode));
                            }
                        }

                        void storeResult(SeamlessChallengeResult result) {
                            // The result is stored before notifyResult, so the notifier's
                            // notifyStartSeamlessResult either delivers it or keeps it for
                            // setChallengeCallback.
                            pendingStartResult.set(result);
                            notifyResult();
                        }
                    });
        }
    }


}
