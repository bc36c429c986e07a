/*
 * Routes a contact request. A session with a non-empty login gets the ibKeyHelp SSO action, an
 * IbKey-activated app without one opens contact-us with the given url, and any other case runs
 * ContactUsDialogTask. storeAndOpen saves HTML as a web-app file and opens it in an internal web
 * view once the host has an activity.
 */
package atws.shared.activity.base;

import android.app.Activity;

import AlvoVik.IbKeyClient;
import app.LogUtils;
import atws.ibkey.model.IbKeyPlatformAccessor;
import atws.shared.app.MainActivityHost;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.PersistentStorageImpl;
import atws.shared.sso.SsoAuthenticator;
import sso.SsoAction;
import app.session2.UserSession;

public class ContactUsHandler {

    final StatefulActivityBinder<? extends Activity> host;

    public ContactUsHandler(StatefulActivityBinder activity) {
        host = activity;
    }

    public void onContactRequested(String url) {
        // getAccountId is null without a session, so this branch needs an active session whose
        // user has a non-empty login.
        if (LogUtils.isNotEmpty(getAccountId())) {
            SsoAuthenticator.runSsoAction(SsoAction.ibKeyHelp, true);
        } else if (isIbKeyEnabled()) {
            openContactUs(url);
        } else {
            ContactUsDialogTask.show(host);
        }
    }

    public void showContactDialog() {
        ContactUsDialogTask.show(host);
    }

    private String getAccountId() {
        UserSession session = ComponentLocator.getAppHost().getSession();
        return session != null ? session.getUser().getLogin() : null;
    }

    private boolean isIbKeyEnabled() {
        return IbKeyClient.isAppActivatedLite2(false, new IbKeyPlatformAccessor(ComponentLocator.getAppSettings().getApplication()));
    }

    private void openContactUs(final String url) {
        // An empty url resets the session when the host is a MainActivityHost and does nothing
        // otherwise; a non-empty one becomes the task's message.
        if (LogUtils.isEmpty(url)) {
            if (host instanceof MainActivityHost) {
                ((MainActivityHost) host).resetSession();
            }
        } else {
            ContactUsDialogTask.showWithMessage(host, url);
        }
    }

    public void storeAndOpen(String html, String fileName) {
        PersistentStorageImpl.getInstance().saveWebAppFile(fileName, "1", html);

        // A raw binder: javac cannot write the signature of an inner class of a captured wildcard type.
        @SuppressWarnings("rawtypes")
        StatefulActivityBinder binder = host;
        binder.new ActionState(false) {
            @Override protected void run2() {}
            @Override public void show2() {
                final Activity context = host.getActivity();
                if (context != null) {
                    host.openInternalWebView(context, PersistentStorageImpl.getInstance().getWebAppFileUrl(fileName), null, false);
                    // State is cleared only after the view opens; with no activity the action
                    // state stays for a later show2.
                    clearState();
                }
            }
        }.start();
    }


}
