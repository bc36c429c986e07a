/*
 * Manages three parts of an account screen: a pending-account indicator, a disclaimer text and a
 * button that calls SsoAuthenticator.completeApplication. The inner listener is registered with
 * TradingControl and, when given, with the account choicer. It records the current account and
 * posts updateVisibility, so the indicator follows whether that account is pending. Disclaimer and
 * button texts are fetched by key through TradingControl.requestDisclaimer and applied on the UI
 * thread; a missing text logs a failure and hides that part. The listener stays registered until
 * onRefresh, release or destroy removes it.
 */
package atws.shared.activity.account;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.LogUtils;
import app.accountdata.AccountType;
import app.allocation.Account;
import app.allocation.AccountRefreshListener;
import atws.shared.AppResources;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.Refreshable;
import commands.DisclaimerCallback;
import pricing.TradingControl;

import java.util.Map;

/**
 * Shows the pending account indicator, the account disclaimers and the SSO link.
 */
public class PendingAccountDisclaimer implements Refreshable {

    private final View pendingContainer;
    private final View disclaimerContainer;
    private final TextView disclaimerText;
    private final Button ssoLinkButton;
    private final AccountChoicerView accountChoicer;
    /**
     * Last account reported to the listener; updateVisibility reads it to decide the indicator's
     * visibility.
     */
    private Account currentAccount;

    private final AccountRefreshListener accountListener = new AccountRefreshListener() {
        @Override
        public void onAccountSelected(Account account) {
            currentAccount = account;
            // Without a pending container there is no view to post to, so the update is skipped.
            if (pendingContainer != null) {
                pendingContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        updateVisibility();
                    }
                });
            }
        }

        @Override
        public void onAccountChanged(Account accountId) {
            // Only a change to the account already held is applied; changes for other accounts are
            // ignored.
            if (LogUtils.areEqual(currentAccount, accountId)) {
                currentAccount = accountId;
                if (pendingContainer != null) {
                    pendingContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            updateVisibility();
                        }
                    });
                }
            }
        }
    };

    public PendingAccountDisclaimer(View accountDetailsView, AccountChoicerView choicer) {
        pendingContainer = accountDetailsView.findViewById(AppResources.ViewIds.pending_account_container);
        disclaimerContainer = accountDetailsView.findViewById(AppResources.ViewIds.disclaimer_container);
        disclaimerText = (TextView) accountDetailsView.findViewById(AppResources.ViewIds.disclaimer_text);
        // The disclaimer starts hidden; only showDisclaimer makes it visible.
        disclaimerContainer.setVisibility(View.GONE);

        accountChoicer = choicer;

        TradingControl.getInstance().addAccountListener(accountListener);
        // Sets the current account right away rather than waiting for the first callback; this
        // also posts the first visibility update.
        accountListener.onAccountSelected(TradingControl.getInstance().getAccount());
        if (accountChoicer != null) {
            accountChoicer.addListener(accountListener);
        }

        ssoLinkButton = (Button) accountDetailsView.findViewById(AppResources.ViewIds.sso_ib_link);
        ssoLinkButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SsoAuthenticator.completeApplication();
                    }
                }
        );
        // The button stays hidden unless an allocation is active and its text arrives.
        ssoLinkButton.setVisibility(View.GONE);
        if (TradingControl.getInstance().hasActiveAllocation()) {
            showSsoLink("COMPLETE_IB_APPLICATION");
        }
    }

    public void showDisclaimer(final String key) {
        TradingControl.getInstance().requestDisclaimer(new DisclaimerCallback() {
            @Override
            public void onResult(final Map<String, String> results) {
                disclaimerText.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result map is read for this key on the view's thread; an empty or
                        // absent text logs and dismisses any disclaimer that is shown.
                        String description = results.get(key);
                        if (LogUtils.isNotEmpty(description)) {
                            disclaimerContainer.setVisibility(View.VISIBLE);
                            disclaimerText.setText(description);
                        } else {
                            LogUtils.logFailure("PendingAccountAdapter: failed to get disclaimer text for key=" + key);
                            dismissDisclaimer();
                        }
                    }
                });
            }
        });
    }

    private void showSsoLink(final String key) {
        TradingControl.getInstance().requestDisclaimer(new DisclaimerCallback() {
            @Override
            public void onResult(final Map<String, String> results) {
                BaseTwsPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        String description = results.get(key);
                        // A missing text keeps the button hidden rather than showing an empty
                        // link.
                        if (LogUtils.isNotEmpty(description)) {
                            ssoLinkButton.setVisibility(View.VISIBLE);
                            ssoLinkButton.setText(description);
                        } else {
                            LogUtils.logFailure("PendingAccountAdapter: failed to get disclaimer text for key=" + key);
                            ssoLinkButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    public void showDisclaimerFor(AccountType dataType, boolean pageLoadedOnce) {
        Account accountId = TradingControl.getInstance().getAccount();
        // Nothing is shown before the page has loaded once, without an account, or for an account
        // that is not pending; any shown disclaimer is then dismissed.
        if (!pageLoadedOnce || accountId == null || !accountId.isPending()) {
            dismissDisclaimer();
            return;
        }
        // Each of the four data types maps to its own disclaimer key; any other type leaves the
        // key null.
        String key = null;
        if (dataType == AccountType.BALANCE_TYPE) {
            key = "ACCOUNT_BALANCES";
        } else if (dataType == AccountType.MARGIN_TYPE) {
            key = "ACCOUNT_MARGINS";
        } else if (dataType == AccountType.FUTURES_TYPE) {
            key = "ACCOUNT_FUNDS";
        } else if (dataType == AccountType.KEY_TYPE) {
            key = "ACCOUNT_MARKET_VALUE";
        }
        if (!LogUtils.isEmpty(key)) {
            showDisclaimer(key);
        } else {
            LogUtils.logFailure("PendingAccountAdapter: failed to find disclaimer text for AccountDataType=" + dataType.getCode());
            dismissDisclaimer();
        }
    }

    protected void updateVisibility() {
        if (pendingContainer != null) {
            // Visible only for a known account that is pending.
            pendingContainer.setVisibility(currentAccount != null && currentAccount.isPending() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        // Unregisters the listener from both sources; the views keep their state.
        TradingControl.getInstance().removeAccountListener(accountListener);
        if (accountChoicer != null) {
            accountChoicer.removeListener(accountListener);
        }
    }

    public void setAccount(Account currentAccount) {
        // A null account is ignored, so the indicator keeps following the last one.
        if (currentAccount != null) {
            accountListener.onAccountSelected(currentAccount);
        }
    }

    /** Hides a shown disclaimer and reports the dismissal; an already hidden one stays quiet. */
    private void dismissDisclaimer() {
        // Checking visibility first means onDismiss fires only for a disclaimer that was actually
        // on screen.
        boolean wasShown = disclaimerContainer.getVisibility() == View.VISIBLE;
        disclaimerContainer.setVisibility(View.GONE);
        if (wasShown) {
            onDismiss();
        }
    }

    /** Called after a shown disclaimer was hidden because it no longer applies. */
    protected void onDismiss() {
    }

    /** Shows the given account; null keeps the last one. */
    public void updateAccount(Account account) {
        setAccount(account);
    }

    /** Hides the indicator, the disclaimer and the SSO link. */
    public void hide() {
        if (pendingContainer != null) {
            pendingContainer.setVisibility(View.GONE);
        }
        if (disclaimerContainer != null) {
            disclaimerContainer.setVisibility(View.GONE);
        }
        if (ssoLinkButton != null) {
            ssoLinkButton.setVisibility(View.GONE);
        }
    }

    /** Removes the account listeners; the views stay as they are. */
    public void release() {
        onRefresh();
    }

    /** Removes the account listeners and hides everything. */
    public void destroy() {
        release();
        hide();
    }

    public static PendingAccountDisclaimer create(View rootView, AccountChoicerView choicer) {
        // The subclass also requests the portfolio disclaimer whenever the indicator updates and
        // TradingControl's current account is pending. It reads TradingControl rather than the
        // stored account. Because the constructor posts an update, this also runs once soon after
        // creation.
        return new PendingAccountDisclaimer(rootView, choicer) {

            @Override
            protected void updateVisibility() {
                super.updateVisibility();

                Account currentAccount = TradingControl.getInstance().getAccount();
                if (currentAccount != null && currentAccount.isPending()) {
                    String pendingDisclaimer = "PORTFOLIO";
                    showDisclaimer(pendingDisclaimer);
                }
            }
        };
    }
}
