/*
 * Runs customer verification with a user id, verification code, OTP value and security token
 * message on a background thread. The outcome is handed to a CustomerVerificationListener through
 * the same pending-result and main-thread-notifier path as the other models. On success the model
 * schedules an endpoint report keyed by the user id. That report is deferred: it waits as the
 * pending action until flush runs it, and it is conditional, not forced.
 */
package atws.ibkey.model;

import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;
import AlvoVik.SeamlessListener;

import app.login.SanitizedValue;

import app2.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

public class CustomerVerificationModel extends BaseIbKeyModel {
    public static final String TAG = registerId("CV");

    /**
     * Receives null when set with no result pending.
     */
    public interface CustomerVerificationListener {
        void onResult(ActionResult result);
    }

    private CustomerVerificationListener listener;

    /**
     * One-slot mailbox between the action thread and the main thread; getAndSet makes each result
     * reach only one reader.
     */
    private AtomicReference<ActionResult> pendingResult = new AtomicReference<>();
    @Override
    protected String getTagPrefix() {
        return TAG;
    }

    CustomerVerificationModel(IbKeyModelManager model, String componentType) {
        super(model, componentType);
    }
    /**
     * Setting a listener delivers whatever is pending right away, possibly null.
     */
    public void setListener(CustomerVerificationListener listener) {
        this.listener = listener;
        if (listener != null) {
            notifyVerificationResult();
        }
    }

    /**
     * Runs on the main thread via the posted notifier, or on the caller's thread via setListener.
     */
    private void notifyVerificationResult() {
        CustomerVerificationListener l = listener;
        if (l != null) {
            l.onResult(pendingResult.getAndSet(null));
        } else {
            if (pendingResult.get() != null) {
                log.logInfo("notifyCustomerVerificationResultResult skipped due to missing listener" + getTag());
            }
        }
    }

    /**
     * Ignores isReady's return; verification always starts.
     */
    public void startVerification(String userId, String verificationCode, String otpValue, String securityTokenMessage) {
        isReady();
        new CustomerVerificationAction(getApi(), userId, verificationCode, otpValue, securityTokenMessage).start();
    }

    private class CustomerVerificationAction extends IbKeyAction {
        private final SanitizedValue userId = new SanitizedValue();
        private final SanitizedValue verificationCode = new SanitizedValue();
        private final SanitizedValue otpValue = new SanitizedValue();
        private final SanitizedValue securityTokenMessage = new SanitizedValue();

        CustomerVerificationAction(IbKeyClient api, String userId, String verificationCode, String otpValue, String securityTokenMessage) {
            super("CustomerVerificationAction", api);
            this.userId.setValue(userId);
            this.verificationCode.setValue(verificationCode);
            this.otpValue.setValue(otpValue);
            this.securityTokenMessage.setValue(securityTokenMessage);
        }

        @Override
        protected final NamedRunnable createNotifier() {
            return new NamedRunnable("CustomerVerificationAction notify") {
                @Override
                public void run() {
                    notifyVerificationResult();
                }
            };
        }

        @Override
        protected void execute(IbKeyClient api) {
            log.logInfoFlag("CustomerVerificationAction started", true);
            // Values are read once so the success callback can reuse the user id as the report
            // token.
            final String u = userId.getValue();
            final String c = verificationCode.getValue();
            final String o = otpValue.getValue();
            final String s = securityTokenMessage.getValue();
            api.custVerify(isOnline(), u, c, o, s,
                    new SeamlessListener() {
                        public void onResult(boolean result) {
                            log.logInfoFlag("***customerVerification() success***  result=" + result, true);
                            complete(new ActionResult());
                            // Stored as this model's pending action, replacing any earlier one,
                            // and sent only if the change or recovery checks pass when flush runs.
                            report(u, false);
                        }

                        public void onError(ErrorCode error) {
                            log.logInfoFlag("***customerVerification fail() error=" + error, true);
                            complete(new ActionResult(error));
                        }

                        private void complete(ActionResult result) {
                            pendingResult.set(result);
                            notifyResult();
                        }
                    }
            );
        }
    }

}
