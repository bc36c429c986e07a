/*
 * Calls finishUpdate with a notification token on a background thread and returns an ActionResult
 * to a RequestPushListener. Results pass through pendingResult and a main-thread notifier, as in
 * the other models. Unlike them, setListener accepts a listener only when isUsable is false (the
 * config reports offline), and success triggers no endpoint report.
 */
package atws.ibkey.model;

import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;
import AlvoVik.SeamlessListener;

import app.login.SanitizedValue;

import app2.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

public class RequestPushModel extends BaseIbKeyModel {
    public static String TAG = registerId("DBG");


    @Override protected String getTagPrefix() {
        return TAG;
    }

    public interface RequestPushListener {
        void onResult(ActionResult result);
    }

    private RequestPushListener listener;

    private AtomicReference<ActionResult> pendingResult = new AtomicReference<>();

    protected RequestPushModel(IbKeyModelManager host, String componentType) {
        super(host, componentType);
    }

    /**
     * When isUsable is true the attempt is only logged and any earlier listener stays. Otherwise
     * the new listener gets the pending result, or null, at once.
     */
    public void setListener(RequestPushListener listener) {
        if (isUsable()) {
            this.log.logSevere("Attempt to register to deactivated model!" + getTag());
        } else {
            this.listener = listener;
            if (this.listener != null) {
                this.listener.onResult(this.pendingResult.getAndSet(null));
            }
        }
    }

    /**
     * Delegates to the manager; this model's own pendingResult and listener are left as they are.
     */
    public void clearSession() {
        IbKeyModelManager.clearIbKeyState();
    }

    /**
     * isReady's result is ignored; a new action thread starts on every call.
     */
    public void startRequestPush(String notificationToken) {
        isReady();
        new RequestPushAction(getApi(), notificationToken).start();
    }

    private class RequestPushAction extends IbKeyAction {
        private final SanitizedValue notificationToken = new SanitizedValue();

        protected RequestPushAction(IbKeyClient api, String notificationToken) {
            super("RequestPushAction", api);
            this.notificationToken.setValue(notificationToken);
        }

        @Override protected NamedRunnable createNotifier() {
            return new NamedRunnable("RequestPushAction notify") {
                @Override public void run() {
                    notifyRequestPushResult();
                }
            };
        }

        /**
         * Success and failure both just store the result and post the notifier.
         */
        @Override protected void execute(IbKeyClient api) {
            String token = notificationToken.getValue();
            api.finishUpdate(isOnline(), token, new SeamlessListener() {
                @Override public void onResult(boolean result) {
                    complete(new ActionResult());
                }

                @Override public void onError(ErrorCode error) {
                    complete(new ActionResult(error));
                }

                private void complete(ActionResult result) {
                    pendingResult.set(result);
                    notifyResult();
                }
            });

        }
    }

    /**
     * Called on the main thread by the notifier; without a listener the result stays pending for a
     * later setListener.
     */
    private void notifyRequestPushResult() {
        if (listener != null) {
            listener.onResult(pendingResult.getAndSet(null));
        } else {
            if (pendingResult.get() != null) {
                log.logInfo("notifyRequestPushResult skipped due to missing listener" + getTag());
            }
        }
    }
}
