/*
 * Base for the debit card models. It starts the preauthorize, lock/unlock and spend-limit actions
 * against the IB Key api and hands each outcome to a single ResultListener. Each action's callback
 * first parks its result in an AtomicReference, and a later completion callback delivers it.
 * Because delivery uses getAndSet(null), each result is delivered only once. A result that finds
 * no listener stays parked until setResultListener replays all three kinds. Subclasses supply
 * getTagPrefix and may override the onLockResult hook.
 */
package atws.ibkey.model.debitcard;

import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyModelManager;

import java.util.concurrent.atomic.AtomicReference;

public abstract class DebitCardModel<T extends DebitCardModel.ResultListener> extends BaseIbKeyModel {
    /**
     * The current listener. While it is null, results wait in the pending references.
     */
    private T result;
    private AtomicReference<PreauthorizeAction.PreauthResult> pendingAuthorizeResult = new AtomicReference<PreauthorizeAction.PreauthResult>();
    private AtomicReference<DebitCardLockAction.LockResult> pendingLockResult = new AtomicReference<DebitCardLockAction.LockResult>();
    private AtomicReference<HowMuchCanISpendAction.SpendResult> pendingSpendResult = new AtomicReference<HowMuchCanISpendAction.SpendResult>();

    /** template event handler: derived models may store the card changes in their local list (cache). 
     * @see DebitCardListModel#onLockResult */
    protected void onLockResult(DebitCardLockAction.LockResult result) {
    }

    public interface ResultListener {
        void onLockResult(DebitCardLockAction.LockResult result);
        void onSpendResult(HowMuchCanISpendAction.SpendResult result);
        void onPreauthResult(PreauthorizeAction.PreauthResult result);
    }

    /**
     * Package-private, so only subclasses in this package can call it.
     */
    DebitCardModel(IbKeyModelManager manager, String activeChallenge) {
        super(manager, activeChallenge);
    }

    protected T getResult() {
        return result;
    }

    public void setResultListener(T value) {
        this.result = value;
        if (value != null) {
            // All three are called even when nothing is pending. The listener therefore receives
            // null for each result type that has no outcome, and must accept null.
            notifyAuthorizeResult();
            notifyLockResult();
            notifySpendResult();
        }
    }

    private void notifyAuthorizeResult() {
        if (result != null) {
            // getAndSet clears the slot in the same step, so a later replay cannot deliver the
            // same result twice.
            result.onPreauthResult(pendingAuthorizeResult.getAndSet(null));
        } else if (pendingAuthorizeResult.get() != null) {
            log.info("notifyAuthorizeDebitCardResult skipped due to missing listener" + getTag());
        }
    }

    public void authorizeDebitCard(String pin, PreauthParams params,
                                          String mobileTwsChallenge) {
        isReady();
        new PreauthorizeAction(getApi(),
                pin, params, mobileTwsChallenge,
                new PreauthorizeAction.PreauthListener() {
                    @Override
                    public String getSessionKey() {
                        // The concrete subclass's tag prefix serves as the action's session key.
                        return getTagPrefix();
                    }

                    @Override
                    public void onResult(PreauthorizeAction.PreauthResult result) {
                        // The result is only stored here. Delivery waits for onDone.
                        pendingAuthorizeResult.set(result);
                    }

                    @Override
                    public void onDone() {
                        notifyAuthorizeResult();
                    }

                    @Override
                    public void onResult(String result) {
                        // The string the action reports is passed to reportIfChanged along with
                        // this model's log.
                        reportIfChanged(result, log);
                    }

                }).start();
    }

    private void notifyLockResult() {
        if (result != null) {
            result.onLockResult(pendingLockResult.getAndSet(null));
        } else if (pendingLockResult.get() != null) {
            log.info("notifyDisableResult skipped due to missing listener" + getTag());
        }
    }


    public void lockDebitCard(String cardId, String pin, boolean isLock) {
        isReady();
        new DebitCardLockAction(getApi(), cardId, pin, isLock,
                new DebitCardLockAction.LockCallback() {

                    @Override
                    public String getLogPrefix() {
                        return getTagPrefix();
                    }

                    @Override
                    public void onLockResult(DebitCardLockAction.LockResult result) {
                        pendingLockResult.set(result);
                    }

                    @Override
                    public void onLockComplete() {
                        // get() is used instead of getAndSet, so the result stays parked. The
                        // subclass hook runs first (the list model updates its cached card), and
                        // the listener notified next sees the updated card.
                        DebitCardModel.this.onLockResult(pendingLockResult.get());
                        notifyLockResult();
                    }

                    @Override
                    public void onResult(String result) {
                        reportIfChanged(result, log);
                    }

                }).start();
    }

    private void notifySpendResult() {
        if (result != null) {
            result.onSpendResult(pendingSpendResult.getAndSet(null));
        } else if (pendingSpendResult.get() != null) {
            log.info("notifyHowMuchCanISpendResult skipped due to missing listener" + getTag());
        }
    }

    public void checkSpendingLimit(String cardId, String pin) {
        isReady();
        new HowMuchCanISpendAction(getApi(), cardId, pin,
                new HowMuchCanISpendAction.SpendCallback() {
                    @Override
                    public String getLogPrefix() {
                        return getTagPrefix();
                    }

                    @Override
                    public void onSpendResult(HowMuchCanISpendAction.SpendResult result) {
                        pendingSpendResult.set(result);
                    }

                    @Override
                    public void onSpendComplete() {
                        notifySpendResult();
                    }

                    @Override
                    public void onResult(String result) {
                        // Unlike the other two actions, the string this action reports goes to
                        // report(result, false) instead of reportIfChanged.
                        report(result, false);
                    }
                }).start();
    }
}
