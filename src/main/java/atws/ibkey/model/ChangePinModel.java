/*
 * Changes the IB Key PIN off the main thread and delivers the outcome to a ResultCallback.
 * startChangePin starts the tag and launches a ChangePinAction. That action calls changePin,
 * stores an ActionResult in pendingResult and posts its notifier to the main thread. The result is
 * taken with getAndSet, so it goes to whichever listener reads it first. On success a forced
 * endpoint report is sent at once with the security token.
 */
package atws.ibkey.model;

import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;
import AlvoVik.SeamlessListener;

import app.login.SanitizedValue;

import app2.NamedRunnable;

import atws.ibkey.model.callback.ResultCallback;

import java.util.concurrent.atomic.AtomicReference;

public class ChangePinModel extends BaseIbKeyModel {
    public static String channelTag = registerId("CHP");

    private ResultCallback listener;

    /**
     * Holds at most one unread result; a second completion before delivery overwrites the first.
     */
    private AtomicReference<ActionResult> pendingResult = new AtomicReference<>();

    ChangePinModel(IbKeyModelManager model, String componentType) {
        super(model, componentType);
    }

    @Override
    protected String getTagPrefix() {
        return channelTag;
    }

    /**
     * Each call starts a new thread; nothing prevents overlapping changes.
     */
    public void startChangePin(String oldPassword, String newPassword, String confirmPassword, String securityToken) {
        isReady();
        new ChangePinAction(getApi(), oldPassword, newPassword, confirmPassword, securityToken).start();
    }

    /**
     * A non-null listener is called at once with the pending result, or with null when nothing is
     * waiting, so listeners must accept null.
     */
    public void setListener(ResultCallback listener) {
        this.listener = listener;
        if (listener != null) {
            notifyChangePinResult();
        }
    }

    /**
     * Copies the field to a local so the null check and the call use the same listener.
     */
    private void notifyChangePinResult() {
        ResultCallback l = listener;
        if (l != null) {
            l.onActionResult(pendingResult.getAndSet(null));
        } else {
            if (pendingResult.get() != null) {
                log.logInfo("notifyChangePinResultResult skipped due to missing listener" + getTag());
            }
        }
    }

    private class ChangePinAction extends IbKeyAction {

        private final SanitizedValue oldPassword = new SanitizedValue();
        private final SanitizedValue newPassword = new SanitizedValue();
        private final SanitizedValue confirmPassword = new SanitizedValue();
        private final SanitizedValue securityToken = new SanitizedValue();

        ChangePinAction(IbKeyClient api, String oldPassword, String newPassword, String confirmPassword, String securityToken) {
            super("ChangePinAction", api);
            this.oldPassword.setValue(oldPassword);
            this.newPassword.setValue(newPassword);
            this.confirmPassword.setValue(confirmPassword);
            this.securityToken.setValue(securityToken);
        }

        @Override
        protected final NamedRunnable createNotifier() {
            return new NamedRunnable("ChangePinAction notify") {
                @Override public void run() {
                    notifyChangePinResult();
                }
            };
        }

        @Override
        protected void execute(IbKeyClient api) {
            log.logInfoFlag("ChangePinAction started", true);
            api.changePin(isOnline(), oldPassword.getValue(), newPassword.getValue(), confirmPassword.getValue(), securityToken.getValue(), new SeamlessListener() {
                public void onResult(boolean result) {
                    log.logInfoFlag("ChangePinAction success() result=" + result, true);
                    complete(new ActionResult());
                    // Runs after the result is stored and posted, on the callback's thread; being
                    // forced, it always sends.
                    reportNow(securityToken.getValue(), log);
                }

                public void onError(ErrorCode error) {
                    log.logInfoFlag("ChangePinAction fail() error=" + error, true);
                    complete(new ActionResult(error));
                }

                private void complete(ActionResult result) {
                    pendingResult.set(result);
                    notifyResult();
                }
            });
        }
    }
}
