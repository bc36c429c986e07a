/*
 * Runs a two-step recovery flow: storeValue starts recovery through the action that the subclass's
 * createStartRecoveryAction builds, and updateValue finishes it with FinishRecoveryAction. Each
 * action's client callback stores an ActionResult, or a LoginResult carrying the ErrorCode, in a
 * pending AtomicReference and then calls notifyResult. The action's notifier runs
 * notifyStartRecoveryResult or notifyFinishRecoveryResult, which hand the pending value to the
 * registered AuthFlowStateListener and clear it. With no listener the result stays pending, and
 * registering a non-null listener through handleResult replays both slots, so a result that
 * arrives while detached is delivered later.
 */
package atws.ibkey.model;

import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;
import AlvoVik.SeamlessListener;

import app.login.SanitizedValue;
import app2.NamedRunnable;

import atws.ibkey.model.BaseIbKeyModel.ActionResult;
import atws.ibkey.model.BaseIbKeyModel.IbKeyAction;
import atws.ibkey.model.EnableUserModel.LoginResult;
import atws.ibkey.model.auth.AuthFlowStateListener;
import atws.shared.app2.ComponentLocator;

import java.util.concurrent.atomic.AtomicReference;

abstract class AbstractRecoveryModel extends IbKeyModel<AuthFlowStateListener> {

    /**
     * The single listener for both flows; handleResult replaces it, and passing null detaches it
     * so later results stay pending.
     */
    private AuthFlowStateListener listener;
    /**
     * Each slot holds at most one undelivered result; a newer set overwrites an older one that was
     * never delivered.
     */
    private final AtomicReference<ActionResult> pendingStartResult = new AtomicReference<>();
    private final AtomicReference<ActionResult> pendingFinishResult = new AtomicReference<>();


    AbstractRecoveryModel(IbKeyModelManager modelManager, String uid) {
        super(modelManager, uid);
    }

    /**
     * Start recovery
     */
    @Override
    public void storeValue(String userName, String securityCode) {
        isReady();
        // Each call builds and starts a fresh action, passing userName and securityCode in that
        // order to the subclass factory.
        createStartRecoveryAction(userName, securityCode).start();
    }

    @Override
    public void handleResult(AuthFlowStateListener newListener) {
        if (isUsable()) {
            log.logSevere("Attempt to register to deactivated model!" + getTag());
        } else {
            // Both notify methods read this field, so a null here leaves results waiting for the
            // next registration.
            listener = newListener;
            if (newListener != null) {
                // Start is replayed before finish; because the notify methods do getAndSet(null)
                // unconditionally, the new listener receives null for any slot with nothing
                // pending.
                notifyStartRecoveryResult();
                notifyFinishRecoveryResult();
            }
        }
    }

    /**
     * Finish recovery
     */
    @Override
    public void updateValue(String securityCode, String regenRequestUuid) {
        new FinishRecoveryAction(getApi(), securityCode, regenRequestUuid).start();
    }

    private void notifyStartRecoveryResult() {
        final AuthFlowStateListener listener = this.listener;
        if (listener != null) {
            // getAndSet(null) delivers each stored result at most once, even if the notifier runs
            // again.
            listener.onActionResult(pendingStartResult.getAndSet(null));
        } else {
            // Logs only when a result is actually waiting, not on every call made without a
            // listener.
            if (pendingStartResult.get() != null) {
                log.logInfoFlag("StartRecovery result notification skipped due to missing listener." + getTag(), true);
            }
        }
    }

    private void notifyFinishRecoveryResult() {
        final AuthFlowStateListener listener = this.listener;
        if (listener != null) {
            listener.onActivationResult(pendingFinishResult.getAndSet(null));
        } else {
            if (pendingFinishResult.get() != null) {
                log.logInfoFlag("FinishRecovery result notification skipped due to missing listener." + getTag(), true);
            }
        }
    }

    protected abstract StartRecoveryAction createStartRecoveryAction(String userName, String securityCode);

    /**
     * Lets a subclass choose which IbKeyClient call begins recovery while StartRecoveryAction
     * keeps the result storage and notification.
     */
    interface RecoveryStarter {
        void startRecovery(IbKeyClient api, String userId, String securityCode, SeamlessListener listener);
    }

    private class FinishRecoveryAction extends IbKeyAction {

        /**
         * Both constructor arguments are kept in SanitizedValue holders and read back only when
         * execute runs.
         */
        private final SanitizedValue firstValue = new SanitizedValue();
        private final SanitizedValue secondValue = new SanitizedValue();

        FinishRecoveryAction(IbKeyClient api, String password, String uuidResetRequestUuid) {
            super("FinishRecoveryAction", api);
            firstValue.setValue(password);
            secondValue.setValue(uuidResetRequestUuid);
        }

        @Override
        protected final NamedRunnable createNotifier() {
            return new NamedRunnable("FinishRecoveryAction notify") {
                @Override
                public void run() {
                    notifyFinishRecoveryResult();
                }
            };
        }

        @Override
        protected void execute(IbKeyClient api) {
            log.logInfoFlag("FinishRecoveryAction started", true);
            final String code = firstValue.getValue();
            final String requestUuid = secondValue.getValue();
            // The boolean passed to onResult is only logged; any onResult call is treated as
            // success and stores a plain ActionResult.
            api.finishRecovery(BaseIbKeyModel.isOnline(), code, requestUuid, new SeamlessListener() {
                @Override
                public void onResult(boolean success) {
                    log.logInfoFlag("finishRecovery.success() result=" + success, true);
                    // On success the standalone IbKey is told the import completed before the
                    // result is stored, and reportNow then runs with the request uuid.
                    IbKeyMigration.notifyMigrateIbKeySuccess(ComponentLocator.getAppSettings().getApplication());
                    complete(new ActionResult());
                    BaseIbKeyModel.reportNow(secondValue.getValue(), log);
                }

                @Override
                public void onError(ErrorCode errorCode) {
                    log.logSevere("finishRecovery fail: " + errorCode);
                    complete(new LoginResult(errorCode));
                }

                private void complete(ActionResult result) {
                    // The result is stored before notifyResult so the notifier finds it in
                    // pendingFinishResult.
                    pendingFinishResult.set(result);
                    notifyResult();
                }
            });
        }

    }

    class StartRecoveryAction extends IbKeyAction {

        private final SanitizedValue firstValue = new SanitizedValue();
        private final SanitizedValue secondValue = new SanitizedValue();
        private final RecoveryStarter starter;

        StartRecoveryAction(IbKeyClient api, RecoveryStarter starter, String username, String login) {
            super("StartRecoveryAction", api);
            this.starter = starter;
            firstValue.setValue(username);
            secondValue.setValue(login);
        }

        @Override
        protected final NamedRunnable createNotifier() {
            return new NamedRunnable("StartRecoveryAction notify") {
                @Override
                public void run() {
                    notifyStartRecoveryResult();
                }
            };
        }

        @Override
        protected void execute(IbKeyClient api) {
            log.logInfoFlag("StartRecoveryAction started", true);
            final String uuidResetCode = firstValue.getValue();
            final String devCode = secondValue.getValue();
            // Arguments reach the starter in constructor order: the first value (username
            // parameter) and then the second (login parameter).
            starter.startRecovery(api, uuidResetCode, devCode, new SeamlessListener() {
                @Override
                public void onResult(boolean success) {
                    log.logInfoFlag("startRecovery.success() result=" + success, true);
                    // As in the finish flow, the success flag is ignored; storing first lets
                    // notifyStartRecoveryResult pick the value up.
                    pendingStartResult.set(new ActionResult());
                    notifyResult();
                }

                @Override
                public void onError(ErrorCode errorCode) {
                    log.logSevere("startRecovery fail: " + errorCode);
                    pendingStartResult.set(new LoginResult(errorCode));
                    notifyResult();
                }
            });
        }


    }

}
