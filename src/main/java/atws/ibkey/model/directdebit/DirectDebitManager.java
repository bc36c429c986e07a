/*
 * Front end for the direct debit calls of the IB Key API. Each public request starts one action
 * whose listener stores the typed result in its own pending slot and, once the action's notifier
 * runs onDone, forwards it to the current DirectDebitListener. While no listener is set, results
 * stay in their slots, and setListener delivers all three at once. Session strings reported by the
 * actions go to report. flush drops the listener, so later results wait for the next setListener.
 */
package atws.ibkey.model.directdebit;

import AlvoVik.ErrorCode;

import atws.ibkey.IbKeyErrorInfo;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyModelManager;
import app.login.SanitizedValue;
import com.connection.util.AppLog;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Class serves as interface to IBKey API for direct debit functions
 * and holds actions results.
 */
public class DirectDebitManager extends BaseIbKeyModel {
    /**
     * Registered once when the class loads and returned as tag prefix, which each action also uses
     * as its log session key.
     */
    public static String directDebitTag = registerId("DD");

    private DirectDebitListener listener;

    /**
     * One slot per result kind; a newer result of the same kind replaces one that was not yet
     * delivered.
     */
    private AtomicReference<GetRequestsAction.GetRequestsResult> pendingRequests = new AtomicReference<>();
    private AtomicReference<GetRequestByIdAction.GetRequestByIdResult> pendingRequestById = new AtomicReference<>();
    private AtomicReference<AuthorizeDenyRequestAction.AuthorizeDenyResult> pendingDenyResult = new AtomicReference<>();

    public DirectDebitManager(IbKeyModelManager manager, String tag) {
        super(manager, tag);
    }

    @Override
    protected String getTagPrefix() {
        return directDebitTag;
    }

    @Override public void flush() {
        listener = null;
        super.flush();
    }

    public void setListener(DirectDebitListener listener) {
        this.listener = listener;
        // Delivers each slot in turn even when it is empty, so a newly set listener may get null
        // for any of the three results.
        notifyRequests();
        notifyRequestById();
        notifyAuthDenyResult();
    }

    public void requestDirectDebits(int pinCount, SanitizedValue session) {
        if (session != null) {
            isReady();
        }
        // The action listener's onResult fills the slot and onDone forwards it; the slot is filled
        // even when no DirectDebitListener is set.
        new GetRequestsAction(getApi(), pinCount, session, new GetRequestsAction.GetRequestsListener() {
            @Override public String getSessionKey() {
                return getTagPrefix();
            }

            @Override public void onResult(GetRequestsAction.GetRequestsResult result) {
                pendingRequests.set(result);
            }

            @Override public void onDone() {
                notifyRequests();
            }

            @Override public void onResult(String result) {
                // Forwards the session string the action reports after a successful call made with
                // a session.
                report(result, false);
            }
        }).start();
    }

    public void requestDirectDebitById(long requestId, SanitizedValue session) {
        if (session != null) {
            isReady();
        }
        new GetRequestByIdAction(getApi(), requestId, session, new GetRequestByIdAction.GetRequestByIdListener() {
            @Override public String getSessionKey() {
                return getTagPrefix();
            }

            @Override public void onResult(GetRequestByIdAction.GetRequestByIdResult result) {
                pendingRequestById.set(result);
            }

            @Override public void onDone() {
                notifyRequestById();
            }

            @Override public void onResult(String result) {
                report(result, false);
            }
        }).start();
    }

    public void authorizeDenyRequest(boolean isAuthorize, DirectDebitRequest request, SanitizedValue session) {
        // Unlike the two fetch methods, readiness is checked for every decision, with or without a
        // session.
        isReady();
        new AuthorizeDenyRequestAction(getApi(), isAuthorize, request, session, new AuthorizeDenyRequestAction.AuthorizeDenyListener() {
            @Override public String getSessionKey() {
                return getTagPrefix();
            }

            @Override public void onResult(AuthorizeDenyRequestAction.AuthorizeDenyResult result) {
                pendingDenyResult.set(result);
            }

            @Override public void onDone() {
                notifyAuthDenyResult();
            }

            @Override public void onResult(String result) {
                report(result, false);
            }
        }).start();
    }

    public String getAccountDisplayName() {
        // Returns the API's status message, not a name built from any Account.
        return getApi().getStatusMessage(AppLog.isInfoEnabled());
    }

    private void notifyRequests() {
        // The local copy means the null check and the call see the same listener even if the field
        // changes in between.
        final DirectDebitListener l = listener;
        if (l != null) {
            // getAndSet(null) hands over and clears the slot in one step, so a stored result is
            // delivered once.
            l.onRequestsResult(pendingRequests.getAndSet(null));
        } else if (pendingRequests.get() != null) {
            log.logInfoFlag("notifyGetRequestsResult with not null result is skipped due to missing listener" + getTag(), true);
        }
    }

    private void notifyRequestById() {
        final DirectDebitListener l = listener;
        if (l != null) {
            l.onRequestByIdResult(pendingRequestById.getAndSet(null));
        } else if (pendingRequestById.get() != null) {
            log.logInfoFlag("notifyGetRequestByIdResult with not null result is skipped due to missing listener" + getTag(), true);
        }
    }

    private void notifyAuthDenyResult() {
        final DirectDebitListener l = listener;
        if (l != null) {
            l.onAuthorizeDenyResult(pendingDenyResult.getAndSet(null));
        } else if (pendingDenyResult.get() != null) {
            log.logInfoFlag("notifyAuthDenyRequestResult with not null result is skipped due to missing listener" + getTag(), true);
        }
    }

    public interface DirectDebitListener {
        void onAuthorizeDenyResult(AuthorizeDenyRequestAction.AuthorizeDenyResult result);

        void onRequestByIdResult(GetRequestByIdAction.GetRequestByIdResult result);

        void onRequestsResult(GetRequestsAction.GetRequestsResult result);
    }

    public static class DirectDebitResult extends ActionResult {

        public DirectDebitResult() {
        }

        public DirectDebitResult(ErrorCode code) {
            super(code);
        }

        /**
         * Check if error result code is DIRECT_DEBIT_NO_EXISTING_SESSION.
         * @return true when the error denotes that there is no existing direct debit session
         */
        public boolean hasNoExistingSession() {
            // Results with no error info give false.
            IbKeyErrorInfo errInfo = getValue();
            return  errInfo != null && errInfo.getError() ==  ErrorCode.DIRECT_DEBIT_NO_EXISTING_SESSION;
        }
    }
}
