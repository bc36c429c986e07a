/*
 * Drives the UI and retry flow when a server's SSL certificate fails checking.
 * CertificateProblemDialogHandler shows the problem with three buttons: one path records the
 * certificate as trusted in CertificateTrustStore, logs out and then repeats the last redirect or
 * logs in again; another opens CertificateDialogHandler with the certificate's details, whose
 * action reopens the problem dialog. The controller also keeps the auth data pending for that
 * retry, cleared on login and logout, a list of per-host trust states, and a busy flag that starts
 * as the paper-trading preference. initDialogs must run before any dialog is shown, because both
 * handlers are created there.
 */
package atws.shared.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import app.LogUtils;
import app.NamedValue;

import atws.shared.AppResources;
import atws.shared.activity.base.StatefulActivityBinder;
import atws.shared.activity.login.LoginStateHolder;
import atws.shared.app2.AppHost;
import atws.shared.app2.ComponentLocator;
import atws.shared.auth.AdsaManager;
import atws.shared.dialog.DetailedErrorDialog;
import atws.shared.dialog.MessageDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.component.NewButton;

import com.connection.auth2.AuthHandler;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ProductType;

import pricing.LogoutReason;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SslCertificateController implements LoginStateHolder {

    private final StatefulActivityBinder<?> activityBinder;

    private CertificateProblemDialogHandler authCallbackDialog;
    private CertificateDialogHandler problemDialog;
    private boolean userAcceptedRisk;
    /**
     * Volatile because it is set and cleared from separate login callbacks; isAuthDataInvalid
     * reads it once into a local so both checks see the same value.
     */
    private volatile AuthProcessor pendingAuthData;
    private final MainActivityHost host;
    /**
     * A copy-on-write list, so registerListener can remove an entry while iterating over it and
     * resolveStatus can iterate while others register.
     */
    private final List<TrustedHost> trustedHosts = new CopyOnWriteArrayList<>();
    /**
     * Exposed as the busy flag through isBusy and setBusy.
     */
    private boolean sslCheckDisabled;

    public SslCertificateController(StatefulActivityBinder<?> activityBinder, MainActivityHost host) {
        this.activityBinder = activityBinder;
        this.host = host;
        sslCheckDisabled = AppPreferences.instance.isPaperTrading();
    }

    public CertificateProblemDialogHandler getProblemDialog() {
        return authCallbackDialog;
    }

    /** The read-only, accepted-risk flag: a named user whose login offers B2FRO (see onAuthConfigured). */
    public boolean isReady() {
        return userAcceptedRisk;
    }

    @Override
    public AuthProcessor getAuthInfo() {
        return pendingAuthData;
    }

    /**
     * Invalid when nothing is pending or the pending data still requires input.
     */
    public boolean isAuthDataInvalid() {
        AuthProcessor authData = pendingAuthData;
        return authData == null || authData.requiresInput();
    }

    public void setPendingAuthData(AuthProcessor authData) {
        pendingAuthData = authData;
    }

    private static AppHost getAppState() {
        return ComponentLocator.getAppHost();
    }

    /**
     * Until this runs getProblemDialog returns null, and the problem dialog's view-certificate
     * path needs problemDialog to exist.
     */
    public void initDialogs() {
        authCallbackDialog = new CertificateProblemDialogHandler();
        problemDialog = new CertificateDialogHandler();
    }

    /**
     * ADSA is started only for a named user. The flag needs all three conditions, e.g. user "u",
     * password level 2 and B2FRO offered give true, while an empty user name or a password level
     * of 0 gives false.
     */
    public void onAuthConfigured(AuthHandler.AuthConfig authParams) {
        final String username = getAppState().getUsername();
        if (LogUtils.isNotEmpty(username)) {
            AdsaManager.onPaidUserAuthStarted(authParams);
        }
        this.userAcceptedRisk = LogUtils.isNotEmpty(username) &&
                authParams.getPwdLevel() != 0 &&
                authParams.hasB2Fro();
    }

    /**
     * The login went through: the auth data kept for a retry after a certificate problem is no
     * longer needed, nor is a disconnect noted while the authenticator was in front.
     */
    public void onLoggedIn(MobileAuthParams response) {
        pendingAuthData = null;
        AdsaManager.clearDisconnectedState();
    }

    /**
     * After clearing the pending state, the response goes to the login listener first and then to
     * the logout listener.
     */
    public void onLoggedOut(MobileAuthParams response) {
        pendingAuthData = null;
        AdsaManager.clearDisconnectedState();
        getAppState().getLoginListener().onLoggedOut(response);
        getAppState().getLogoutListener().onLoggedOut(response);
    }

    /**
     * The certificate is trusted before the logout so the reconnect that follows finds it. The
     * connection parameters are read before logging out and must not be null; a redirected
     * connection repeats the redirect to the same address, otherwise a PROD relogin starts with
     * what the host returns from onDisconnected.
     */
    private void onCertificateAccepted(String type, String host, X509Certificate certificate) {
        LogUtils.logRecord("User confirmed BadSslCertificate in " + type + " dialog for host=" + host);
        CertificateTrustStore.trustCertificate(host, certificate);
        final AppHost state = ComponentLocator.getAppHost();
        final ConnectionParams connectionParams = state.getLastConnectionParams();
        LogUtils.logRecord("ConnectionParams=" + connectionParams);
        boolean redirect = connectionParams.isRedirected();
        LogoutManager.logout(LogoutReason.sslSwitch);
        if (redirect) {
            final String address = connectionParams.getAddress();
            LogUtils.logRecord("repeat redirect to =" + address);
            state.redirectTo(address);
        } else {
            LogUtils.logRecord("relogin");
            state.reloginWith(this.host.onDisconnected(), ProductType.PROD);
        }
    }

    /**
     * At most one existing entry for the same host is removed (the loop stops at the first match),
     * and the new status is appended at the end.
     */
    public void registerListener(TrustedHost status) {
        for (TrustedHost trustedHost : trustedHosts) {
            if (trustedHost.sameHostAs(status)) {
                trustedHosts.remove(trustedHost);
                break;
            }
        }
        trustedHosts.add(status);
    }

    /**
     * Every entry is scanned and the last match wins; with no match the result is UNKNOWN.
     */
    public TrustedHost.TrustState resolveStatus(String hostname) {
        TrustedHost.TrustState result = TrustedHost.TrustState.UNKNOWN;
        for (TrustedHost trustedHost : trustedHosts) {
            if (trustedHost.matchesHost(hostname)) {
                result = trustedHost.getTrustState();
            }
        }
        return result;
    }

    @Override
    public boolean isBusy() {
        return sslCheckDisabled;
    }

    @Override
    public void setBusy(boolean value) {
        this.sslCheckDisabled = value;
    }

    /**
     * Holds the host and certificate of the last reported problem, which the button callbacks act
     * on.
     */
    public final class CertificateProblemDialogHandler extends StatefulActivityBinder.OkCancelDialogState {

        private X509Certificate certificate;
        private String host;
        private NamedValue problemInfo;

        private CertificateProblemDialogHandler() {
            // Buttons are ok, cancel and neutral, labelled with the risk acceptance, cancel and
            // view-certificate strings.
            activityBinder.super(AppResources.StringRes.I_UNDERSTAND_THE_RISKS_SHORT, AppResources.StringRes.CANCEL,
                    AppResources.StringRes.VIEW_CERTIFICATE);
        }

        @Override
        protected Dialog createQuestionDialog(Activity activity, String title, int okButton, int cancelButton, int neutralButton, Runnable okAction, Runnable cancelAction, Runnable neutralAction) {
            return createDialogView(activity, title, okButton, cancelButton, neutralButton, okAction, cancelAction, neutralAction);
        }

        /**
         * Stores host and certificate first so the later callbacks use them; the title is
         * formatted with the host and the message becomes the detail text.
         */
        public void showProblem(String host, X509Certificate certificate, String message) {
            this.certificate = certificate;
            this.host = host;
            problemInfo = new NamedValue(ResourceLookup.getFormattedString(AppResources.StringRes.SSL_CERTIFICATE_PROBLEM, new Object[]{host}), message);
            show(problemInfo.getName());
        }

        protected MessageDialog createDialogView(Activity activity, String title, final int okButton, final int cancelButton, final int neutralButton, final Runnable okAction, final Runnable cancelAction, final Runnable neutralAction) {
            // The base dialog's own button setup is overridden to do nothing; bindDetails wires
            // all three buttons itself, and each runs its action, when one was given, and then
            // dismisses.
            return new DetailedErrorDialog(activity, -1, problemInfo) {
                @Override
                protected int getLayoutId() {
                    return AppResources.Layouts.detailed_error_dlg_with_buttons;
                }

                @Override
                protected void setupButtons(int okButton, int discardButton, int cancelButton, Runnable okAction, Runnable discardAction, Runnable cancelAction) {
                }

                @Override
                protected void setupOkAndDiscard(Activity activity, int okButton, Runnable okAction, Runnable cancelAction) {
                }

                @Override
                protected void bindDetails(NamedValue details) {
                    super.bindDetails(details);
                    // The details are shown directly, and the toggle button that would reveal them
                    // is hidden.
                    getDetailsButton().setVisibility(View.GONE);
                    getDetailsText().setVisibility(View.VISIBLE);

                    NewButton ok = (NewButton) getContentView2().findViewById(AppResources.ViewIds.btn_ok);
                    ok.setText(okButton);
                    ok.setVisibility(View.VISIBLE);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if( okAction != null )
                                okAction.run();
                            dismiss();
                        }
                    });

                    NewButton cancel = (NewButton) getContentView2().findViewById(AppResources.ViewIds.btn_cancel);
                    cancel.setText(cancelButton);
                    cancel.setVisibility(View.VISIBLE);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if( cancelAction != null )
                                cancelAction.run();
                            dismiss();
                        }
                    });

                    NewButton neutral = (NewButton) getContentView2().findViewById(AppResources.ViewIds.btn_neutral);
                    neutral.setText(neutralButton);
                    neutral.setVisibility(View.VISIBLE);
                    neutral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if( neutralAction != null )
                                neutralAction.run();
                            dismiss();
                        }
                    });

                    problemInfo.setEnabled(true);
                }
            };
        }

        @Override
        protected void onCancel2() {
            // Acts on the host and certificate stored by the last showProblem call.
            onCertificateAccepted("SslCertificateProblem", host, certificate);
        }

        @Override
        protected void onOk() {
            LogUtils.logRecord("User canceled SslCertificateProblem dialog");
        }

        /**
         * Opens the certificate details; their action shows this problem dialog again with the
         * same title.
         */
        @Override
        protected void onDismiss() {
            LogUtils.logRecord("open SslCertificate dialog");
            problemDialog.showCertificate(certificate, new Runnable() {
                @Override
                public void run() {
                    show(problemInfo.getName());
                }
            });
        }
    }

    public final class CertificateDialogHandler extends StatefulActivityBinder.OkCancelDialogState {

        private X509Certificate certificate;
        private Runnable okAction;

        private CertificateDialogHandler() {
            // Only OK carries a label; cancel and neutral get Integer.MAX_VALUE, the same value
            // SslCertificateDialog passes for its neutral button.
            activityBinder.super(AppResources.StringRes.OK, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        protected Dialog createQuestionDialog(Activity activity, String title, int okButton, int cancelButton, int neutralButton, Runnable okAction, Runnable cancelAction, Runnable neutralAction) {
            return createDialogView(activity, title, okButton, cancelButton, neutralButton, okAction, cancelAction, neutralAction);
        }

        public void showCertificate(X509Certificate certificate, Runnable okAction) {
            this.certificate = certificate;
            this.okAction = okAction;
            // The title is empty because SslCertificateDialog sets its own title from resources.
            show("");
        }

        protected MessageDialog createDialogView(Activity activity, String title, final int okButton, final int cancelButton, final int neutralButton, final Runnable okAction, final Runnable cancelAction, final Runnable neutralAction) {
            // The certificate shown is the one stored by the last showCertificate call.
            return new SslCertificateDialog(activity, okButton, cancelButton, okAction, cancelAction, certificate);
        }

        @Override
        protected void onCancel2() {
            // okAction is set by showCertificate, so showCertificate must be called before this dialog can be
            // cancelled.
            okAction.run();
        }

        @Override
        protected void onOk() {
            LogUtils.logRecord("User canceled SslCertificate dialog");
        }
    }
}
