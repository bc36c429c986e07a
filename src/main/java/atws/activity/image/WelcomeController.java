/*
 * Drives the welcome screen hosted by a FragmentHostController: it supplies a WelcomeFragment,
 * computes an integer visibility mask for it from activation state, card features, recovery flags
 * and the launch argument, and turns the fragment's click callbacks into activity launches or URL
 * opens. onResume refreshes the three recovery flags, and updateWelcomeState reads them and sets
 * directDebit, so the mask and the register and debit-card handlers act on the same snapshot. A
 * reporting broadcast receiver created in the constructor recomputes the mask whenever a broadcast
 * arrives while a fragment is present.
 */
package atws.activity.image;

import AlvoVik.IbKeyClient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import app.LogUtils;

import atws.activity.ibkey.FragmentHostController;
import atws.activity.ibkey.IbKeyBaseActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.activity.ibkey.debitcard.IbKeyCardPreAuthActivity;
import atws.activity.ibkey.debug.IbKeyDebugActivity;
import atws.activity.ibkey.directdebit.IbKeyDdActivity;
import atws.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import atws.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import atws.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity;
import atws.activity.ibkey.migrate.IbKeyMigrateActivity;
import atws.activity.ibkey.migrate.IbKeyMigrateController;
import atws.app.R;
import atws.ibkey.IbKeyReportingBroadcastReceiver;
import atws.ibkey.model.BaseIbKeyModel;
import atws.ibkey.model.IbKeyMigration;
import atws.ibkey.model.IbKeyModelManager;
import atws.ibkey.model.IbKeyPlatformAccessor;
import atws.ibkey.model.WelcomeModel;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;

import build.BuildLinks;

import com.connection.util.Mapper;

import pricing.TradingControl;

class WelcomeController extends FragmentHostController implements WelcomeFragment.WelcomeListener {

    /**
     * Set in onResume from AppPreferences.isUuidChanged(); it takes precedence over the other two
     * flags in both register handlers.
     */
    private boolean ibKeyUuidRecover;
    private boolean ibKeyMigrate;
    /**
     * Derived in onResume as !ibKeyMigrate && recovery eligibility, so it is false whenever
     * ibKeyMigrate is true.
     */
    private boolean ibKeyRecover;
    /**
     * Reset and then set by updateWelcomeState; true only when direct debit is enabled without the
     * debit card feature, and it makes onDebitCardClick open the direct-debit flow instead of card
     * pre-authorization.
     */
    private boolean directDebit;

    private BroadcastReceiver reportingReceiver;

    /**
     * Builds the argument bundle with the from-trading-session flag; updateWelcomeState and
     * onTradeClick read the same key back from getIntentBundle(), where a missing key reads as
     * false.
     */
    public static Bundle newArguments(boolean fromTradingSession) {
        Bundle b = new Bundle();
        b.putBoolean("atws.activity.image.FromTradingSession", fromTradingSession);
        return b;
    }

    @Override
    protected void onFragmentReady(Fragment f, Bundle b) {
        // Casts to WelcomeFragment, so handing any other fragment type here throws
        // ClassCastException.
        bindFragment((WelcomeFragment) f, b);
    }

    @Override
    protected BaseIbKeyModel hasValue() {
        return onNamePlateClick();
    }

    /**
     * Without saved state (b is null) it picks a WelcomeModel from models() with a filter that
     * accepts every model, so findModel's own choice rule decides which, and runs
     * IbKeyFragmentController.init; a restored controller skips both steps.
     */
    WelcomeController(Bundle b, final IbKeyBaseActivity activity, int fragmentHolderId, Bundle intentBundle) {
        super(b, activity, fragmentHolderId, intentBundle);
        if (b == null) {
            Mapper<WelcomeModel, Boolean> f = new Mapper<WelcomeModel, Boolean>() {
                @Override
                public Boolean apply(WelcomeModel model) {
                    return true;
                }
            };
            setModel((WelcomeModel) findModel(models(), f));
            IbKeyFragmentController.init(activity);
        }
        reportingReceiver = new IbKeyReportingBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Recomputes only while regenerateTransactionId() yields a fragment, because
                // updateWelcomeState writes its text and mask into it.
                Fragment fragment = regenerateTransactionId();
                if (fragment != null) {
                    updateWelcomeState();
                }
            }
        };
        // Registered on every construction and unregistered in destroy.
        IbKeyReportingBroadcastReceiver.registerReportingReceiver(activity, reportingReceiver);
        // Runs before onResume has set the recovery flags, so bit 8 reflects their current
        // values, false on a fresh instance.
        updateWelcomeState();
    }

    protected WelcomeFragment onReadOnlyClicked() {
        return new WelcomeFragment();
    }

    protected void bindFragment(WelcomeFragment f, Bundle b) {
        f.lookupModel(this);
    }

    protected WelcomeModel onNamePlateClick() {
        // Looks the model up by getModelKey() in the model manager; hasValue delegates here.
        return getModelManager().getWelcomeModel(getModelKey());
    }

    @Override
    protected Fragment onStartMigrateClicked() {
        return onReadOnlyClicked();
    }

    @Override
    protected String getValue() {
        return WelcomeModel.modelType;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Activation is queried here only to feed recovery eligibility; updateWelcomeState queries
        // it again on its own.
        boolean isActivated = IbKeyClient.isAppActivatedLite2(BaseIbKeyModel.isOnline(), new IbKeyPlatformAccessor(ComponentLocator.getAppSettings().getPlatformContext()));
        ibKeyUuidRecover = AppPreferences.instance.isUuidChanged();
        ibKeyMigrate = IbKeyMigration.checkMigratePossible();
        // Recovery is considered only when migration is impossible, so at most one of ibKeyMigrate
        // and ibKeyRecover is true.
        ibKeyRecover = !ibKeyMigrate && IbKeyMigration.isRecoveryEligibleFor(isActivated);
        log.info("WelcomeController.onResume() m_ibKeyUuidRecover=" + ibKeyUuidRecover + "; m_ibKeyMigrate=" + ibKeyMigrate + "; m_ibKeyRecover=" + ibKeyRecover);
        // Recomputed after the flags are refreshed so bit 8 reflects them; skipped while there is
        // no fragment yet.
        if (regenerateTransactionId() != null) {
            updateWelcomeState();
        }
    }

    @Override
    public void destroy(boolean finishingActivity) {
        super.destroy(finishingActivity);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reportingReceiver);
    }

    private void updateWelcomeState() {
        boolean isOnline = BaseIbKeyModel.isOnline();
        IbKeyPlatformAccessor accessor = new IbKeyPlatformAccessor(ComponentLocator.getAppSettings().getPlatformContext());
        boolean isActivated = IbKeyClient.isAppActivatedLite2(isOnline, accessor);

        // bit flags of the fragment's visibility mask
        int mask;
        // Exactly one of bit 2 (activated) and bit 1 (not activated) is set. Example: activated,
        // both card features, a recovery flag, no trading-session argument, release build with
        // both URLs non-empty gives 2|4|8|0x10|0x20 = 0x3E.
        if (isActivated) {
            mask = 2;
        } else {
            mask = 1;
        }

        // Debit card button
        directDebit = false;
        if (isActivated) {
            boolean debitTab = TradingControl.getInstance().getIbKeyFeatures().isDebitCardEnabled(isOnline, accessor);
            boolean ddTab = TradingControl.getInstance().getIbKeyFeatures().isDirectDebitEnabled(isOnline, accessor);
            // Any enabled feature sets bit 4 and only the button text differs; directDebit becomes
            // true only when direct debit is the sole feature.
            if (debitTab && ddTab) {
                ((WelcomeFragment) regenerateTransactionId()).setDebitCardText(R.string.IBKEY_DEBITCARD_BANKING_TITLE);
                mask |= 4;
            } else if (debitTab) {
                ((WelcomeFragment) regenerateTransactionId()).setDebitCardText(R.string.AUTHORIZE_DEBIT_CARD);
                mask |= 4;
            } else if (ddTab) {
                directDebit = true;
                ((WelcomeFragment) regenerateTransactionId()).setDebitCardText(R.string.IBKEY_DIRECTDEBIT_TITLE);
                mask |= 4;
            }
        }

        if (ibKeyUuidRecover || ibKeyMigrate || ibKeyRecover) {
            mask |= 8;
        }

        // A missing argument reads as false, which takes the branch that may show the sign-up and
        // about buttons.
        boolean fromTradingSession = getIntentBundle().getBoolean("atws.activity.image.FromTradingSession");
        if (!fromTradingSession) {
            // Non-release builds always set 0x10 and 0x20; release builds set each only when its
            // URL is non-empty, matching onSignUpClick and onWhyIbClick, which open those URLs
            // only in release builds.
            if (!TradingControl.isReleaseBuild() || LogUtils.isNotEmpty((CharSequence) BuildLinks.SIGN_UP_URL)) {
                mask |= 0x10;
            }
            if (!TradingControl.isReleaseBuild() || LogUtils.isNotEmpty((CharSequence) BuildLinks.ABOUT_IB_URL)) {
                mask |= 0x20;
            }
        } else {
            // From a trading session only 0x40 is added, never 0x10 or 0x20.
            mask |= 0x40;
        }

        ((WelcomeFragment) regenerateTransactionId()).setVisibilityMask(mask);
    }

    void openDebugScreen() {
        Context ctx = getActivity();
        ctx.startActivity(new Intent(ctx, IbKeyDebugActivity.class));
    }

    @Override
    public void onNavigationClick() {
        getActivity().onBackPressed();
    }

    @Override
    public void onRegisterClick() {
        log.info("WelcomeController.onRegisterClicked() m_ibKeyUuidRecover=" + ibKeyUuidRecover + "; m_ibKeyMigrate=" + ibKeyMigrate + "; m_ibKeyRecover=" + ibKeyRecover);
        IbKeyBaseActivity activity = getActivity();
        // Order matters: a changed UUID wins over migration, and migration wins over recovery,
        // matching the flag order in onResume.
        if (ibKeyUuidRecover) {
            IbKeyUuidRecoveryActivity.start(activity, true);
        } else if (ibKeyMigrate) {
            IbKeyMigrateActivity.start(activity, ibKeyRecover ? IbKeyMigrateController.Fallback.RECOVERY : IbKeyMigrateController.Fallback.ENABLE_USER);
        } else if (ibKeyRecover) {
            IbKeyRecoveryActivity.start(activity, true);
        } else {
            activity.startActivity(new Intent(activity, IbKeyEnableUserActivity.class));
        }
    }

    @Override
    public void onRegisterBadgeClick() {
        log.info("WelcomeController.onRegisterBadgeClicked() m_ibKeyUuidRecover=" + ibKeyUuidRecover + "; m_ibKeyMigrate=" + ibKeyMigrate + "; m_ibKeyRecover=" + ibKeyRecover);
        IbKeyBaseActivity activity = getActivity();
        // Same precedence as onRegisterClick, but the recovery activities get false and migration
        // gets NO_FALLBACK; with neither the UUID nor the migrate flag set, recovery opens even
        // when ibKeyRecover is false.
        if (ibKeyUuidRecover) {
            IbKeyUuidRecoveryActivity.start(activity, false);
        } else if (ibKeyMigrate) {
            IbKeyMigrateActivity.start(activity, IbKeyMigrateController.Fallback.NO_FALLBACK);
        } else {
            IbKeyRecoveryActivity.start(activity, false);
        }
    }

    @Override
    public void onAuthenticateClick() {
        IbKeyModelManager.launchChallengeAuthenticate(getActivity());
    }

    @Override
    public void onDebitCardClick() {
        // directDebit holds the value from the last updateWelcomeState pass.
        if (directDebit) {
            IbKeyDdActivity.launch(getActivity());
        } else {
            IbKeyCardPreAuthActivity.launch(getActivity());
        }
    }

    @Override
    public void onTradeClick() {
        log.info("Welcome screen: Trade pressed");
        boolean fromTradingSession = getIntentBundle().getBoolean("atws.activity.image.FromTradingSession");
        // From a trading session, back returns to it; otherwise the welcome-screen preference is
        // stored before the StartupActivity navigation menu is refreshed.
        if (fromTradingSession) {
            getActivity().onBackPressed();
        } else {
            AppPreferences.instance.setRtaoWelcomeScreen(true);
            StartupActivity.refreshNavMenu(getActivity());
        }
    }

    @Override
    public void onSignUpClick() {
        // Release builds open the configured sign-up URL; other builds use ViewUtils.openSignUp(),
        // which is why the mask always shows this button outside release builds.
        if (TradingControl.isReleaseBuild()) {
            ViewUtils.openUrl(BuildLinks.SIGN_UP_URL);
        } else {
            ViewUtils.openSignUp();
        }
    }

    @Override
    public void onWhyIbClick() {
        // Same split as onSignUpClick, using the about URL in release builds.
        if (TradingControl.isReleaseBuild()) {
            ViewUtils.openUrl(BuildLinks.ABOUT_IB_URL);
        } else {
            ViewUtils.openWhyIb();
        }
    }

    /**
     * No work on activation or deactivation; state is refreshed in onResume and by broadcasts.
     */
    @Override
    protected void onActivated() {
    }

    @Override
    protected void onDeactivated() {
    }
}
