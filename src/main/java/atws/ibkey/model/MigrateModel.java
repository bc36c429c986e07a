/*
 * Runs IbKey migration for a user value and delivers the outcome once to an IbKeyResultListener.
 * migrate starts a MigrateAction whose callback stores a success or error ActionResult in
 * pendingResult. It then triggers the notifier, which hands the result to the listener or keeps it
 * until setListener attaches one.
 */
package atws.ibkey.model;

import AlvoVik.AccountDataCallback;
import AlvoVik.AccountRequest;
import AlvoVik.DebitCard;
import AlvoVik.DebitCardMerchant;
import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;

import android.app.Application;

import app2.NamedRunnable;

import app.login.SanitizedValue;

import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class MigrateModel extends BaseIbKeyModel {

    static public String key = registerId("MI");
    /**
     * Holds at most one undelivered result; getAndSet(null) on delivery means each result is
     * reported once, and a newer result overwrites an older undelivered one.
     */
    private final AtomicReference<ActionResult> pendingResult = new AtomicReference<>();
    private IbKeyResultListener listener;

    @Override
    protected String getTagPrefix() {
        return key;
    }


    MigrateModel(IbKeyModelManager manager, String token) {
       super(manager, token);
    }

    /**
     * Unlike ChallengeModel, every call stores the listener; passing null detaches it, so later
     * results wait in pendingResult. Attaching replays the pending result, or null if there is
     * none.
     */
    public void setListener(IbKeyResultListener migrateResultListener) {
        this.listener = migrateResultListener;
        // check for pending migrate result
        if (listener != null) {
            notifyMigrateResult();
        }
    }

    public void migrate(String value) {
        log.logValue("IbKeyMigrateModel.migrate()", true);
        isReady();
        new MigrateAction(getApi(), value).start();
    }

    private void notifyMigrateResult() {
        if (listener != null) {
            listener.notifyResult(pendingResult.getAndSet(null));
        } else if (pendingResult.get() != null) {
            log.logValue("MigrateResult result notification skipped due to missing listener." + getTag(), true);
        }
    }

    private class MigrateAction extends IbKeyAction {

        /**
         * The user value is kept in a SanitizedValue and unwrapped only when it is passed to
         * startMigrate.
         */
        private final SanitizedValue request = new SanitizedValue();

        MigrateAction(IbKeyClient api, String user) {
            super("MigrateAction", api);
            request.setValue(user);
        }

        @Override
        protected final NamedRunnable createNotifier() {
            return new NamedRunnable("MigrateAction notify") {
                @Override
                public void run() {
                    notifyMigrateResult();
                }
            };
        }

        @Override
        protected void execute(IbKeyClient api) {
            log.logValue("MigrateAction started", true);

            final Application app = ComponentLocator.getAppSettings().getApplication();
            IbKeyMigration.startMigrate(app, api, request.getValue(), new AccountDataCallback() {
                @Override
                public void onAccountData(boolean hasAssociatedDebitCard, ArrayList<DebitCard> debitCards, ArrayList<DebitCardMerchant> debitCardMerchants, boolean showNDAC, boolean showEStatements, AccountRequest[] permittedRequests) {
                    log.logValue("***startMigrate.success() hasAssociatedDebitCard=" + hasAssociatedDebitCard, true);
                    // Account data other than hasAssociatedDebitCard is ignored; success is
                    // reported as an ActionResult built with no error code.
                    IbKeyMigration.notifyMigrateIbKeySuccess(app);
                    finish(new ActionResult());
                }

                @Override
                public void onError(ErrorCode errorCode) {
                    log.logRecord("***startMigrate fail: " + errorCode);
                    // This persisted failure flag is one that IbKeyModelManager.clearIbKeyState
                    // resets to false.
                    AppPreferences.instance.setIbKeyMigrateFailed(true);
                    IbKeyMigration.checkRecoveryIfNeeded();
                    finish(new ActionResult(errorCode));
                }

                // Storing the result before notifyResult means notifyMigrateResult, run by the
                // notifier, finds it already set.
                private void finish(ActionResult result) {
                    pendingResult.set(result);
                    notifyResult();
                }
            });
        }
    }
}
