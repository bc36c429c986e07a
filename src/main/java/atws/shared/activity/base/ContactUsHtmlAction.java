/*
 * Fetches the contact-us page HTML through an IbKeyClient and hands it to a ResultCallback. launch
 * creates the action with the default client, stores the sanitized callback value and starts it.
 * execute then calls fetchSettings with that value and the device language. On success the string
 * callback stores the page and calls notifyResult, and the notifier from createNotifier passes the
 * page to onResult. On failure it posts the error's message text to onMessage on the platform
 * thread.
 */
package atws.shared.activity.base;

import AlvoVik.ErrorCode;
import AlvoVik.IbKeyClient;
import AlvoVik.StringCallback;

import app.LogUtils;

import atws.ibkey.IbKeyErrorInfo;
import atws.ibkey.model.BaseIbKeyModel;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.ResultCallback;
import atws.shared.util.ViewUtils;

import app.login.SanitizedValue;

import app2.NamedRunnable;

import java.util.Locale;

public class ContactUsHtmlAction extends BaseIbKeyModel.IbKeyAction {

    /**
     * When true, execute skips the server, waits one second and feeds SE_WEB_SERVER_ERROR to the
     * same callback, so the error path runs without a request.
     */
    public static boolean DEBUG_FAIL = false;

    private final ResultCallback<String> listener;
    private String htmlContent;
    private SanitizedValue callback;

    private ContactUsHtmlAction(IbKeyClient client, ResultCallback<String> listener) {
        super("GetContact", client);
        this.listener = listener;
    }

    @Override
    protected final NamedRunnable createNotifier() {
        return new NamedRunnable("GetContact notify") {
            @Override
            public void run() {
                listener.onResult(htmlContent);
            }
        };
    }

    @Override
    protected void execute(final IbKeyClient client) {
        LogUtils.logValue("GetContactUsHTMLAction started", true);
        StringCallback stringCallback = new StringCallback() {
            @Override
            public void onMessage(String result) {
                LogUtils.logMessage("***getContactUsHtml() success with successHTML() callback***");
                // The page is stored before notifyResult so that the notifier built in
                // createNotifier reads it when it calls onResult.
                htmlContent = result;
                notifyResult();
            }

            @Override
            public void onError(final ErrorCode error) {
                LogUtils.logMessage("***getContactUsHtml() fail with fail() callback***");
                // Errors skip notifyResult and post the message text straight to the listener's
                // onMessage, which shows it instead of the page.
                BaseTwsPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessage(new IbKeyErrorInfo(error).getMessage());
                    }
                });
            }
        };
        if (DEBUG_FAIL) {
            ViewUtils.sleep(1000);
            stringCallback.onError(ErrorCode.SE_WEB_SERVER_ERROR);
        } else {
            // The language is the default locale's ISO code, such as "en".
            client.fetchSettings(false, callback.getValue(), Locale.getDefault().getLanguage(), stringCallback);
        }
    }

    static void launch(SanitizedValue pCallback, ResultCallback<String> listener) {
        IbKeyClient ibKeyClient = BaseIbKeyModel.createDefaultApi();
        ContactUsHtmlAction expAction = new ContactUsHtmlAction(ibKeyClient, listener);
        // The constructor does not set callback, so it must be set before start; execute reads
        // callback.getValue() when it runs.
        expAction.callback = pCallback;
        expAction.start();
    }
}
