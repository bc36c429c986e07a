/*
 * Asks the IB Key client to refresh the debit card merchant data and hands the outcome to a single
 * listener. Both callbacks store their result in pendingResult and call notifyResult. The notifier
 * then takes the stored result, passes it to the listener and clears the slot.
 */
package atws.ibkey.model.debitcard;

import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;
import AlvoVik.SeamlessListener;

import app.ThrottledLogger;
import app2.NamedRunnable;
import atws.ibkey.model.BaseIbKeyModel.ActionResult;
import atws.ibkey.model.BaseIbKeyModel.IbKeyAction;
import atws.ibkey.model.IbKeyModelManager;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Action executes IB Key debitCardRequest() method
 * and translates callback to listener
 */
public class UpdateMerchantsAction extends IbKeyAction {
    private final ThrottledLogger logger;
    private final UpdateMerchantsListener listener;
    /**
     * Shared between the API callback, which sets it, and the notifier runnable, which takes it,
     * through atomic set and getAndSet.
     */
    private final AtomicReference<UpdateMerchantsResult> pendingResult = new AtomicReference<>();

    UpdateMerchantsAction(IbKeyClient api, String tag, UpdateMerchantsListener listener) {
        super("UpdateMerchantsAction", api);
        this.listener = listener;
        logger = new ThrottledLogger(tag + " IBK:");
    }

    @Override protected NamedRunnable createNotifier() {
        return new NamedRunnable("UpdateMerchantsAction notify") {
            @Override public void run() {
                // getAndSet(null) clears the slot, so a run with nothing stored since the last one
                // passes null to the listener.
                listener.onResult(pendingResult.getAndSet(null));
            }
        };
    }

    @Override protected void execute(IbKeyClient api) {
        // The first argument is the enabled state from IbKeyModelManager, read at the moment the
        // request starts.
        api.debitCardRequest(IbKeyModelManager.isEnabled(), new SeamlessListener() {
            @Override public void onResult(boolean result) {
                logger.logInfoFlag("***updateMerchants() success!", true);
                // The callback's flag becomes isAuthorized; a false flag is still logged as
                // success.
                deliver(new UpdateMerchantsResult(result));
            }

            @Override public void onError(ErrorCode code) {
                logger.logSevere("***updateMerchants() fail: " + code);
                deliver(new UpdateMerchantsResult(code));
            }

            void deliver(UpdateMerchantsResult result) {
                pendingResult.set(result);
                notifyResult();
            }
        });
    }

    interface UpdateMerchantsListener {
        void onResult(UpdateMerchantsResult result);
    }

    public static class UpdateMerchantsResult extends ActionResult {

        private final boolean authorized;

        public boolean isAuthorized() {
            return authorized;
        }

        UpdateMerchantsResult(boolean authorized) {
            this.authorized = authorized;
        }

        UpdateMerchantsResult(ErrorCode code) {
            super(code);
            // Error results always report not authorized.
            this.authorized = false;
        }
    }
}
