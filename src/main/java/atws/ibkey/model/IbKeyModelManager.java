/*
 * Process-wide factory and cache for the IbKey models, plus helpers that launch IbKey screens and
 * wipe IbKey state. One lazily created instance, built from Resources on first use, keeps at most
 * one model of each type. Each getter returns the cached model when its token matches; otherwise
 * it builds a new model for that token and replaces the cache. The static helpers work without the
 * instance: createChallengeIntent builds an Intent for the challenge screen in the app package,
 * the launch methods start activities, and clearIbKeyState resets persisted flags and then
 * broadcasts.
 */
package atws.ibkey.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import app.LogUtils;

import atws.ibkey.IbKeyErrorLookup;
import atws.ibkey.IbKeyReportingBroadcastReceiver;
import atws.ibkey.model.debitcard.DebitCardListModel;
import atws.ibkey.model.debitcard.DebitCardProfileModel;
import atws.ibkey.model.directdebit.DirectDebitManager;
import atws.ibkey.model.seamless.SeamlessChallengeModel;
import atws.shared.app2.ComponentLocator;
import atws.shared.persistent.AppPreferences;
import atws.shared.util.ViewUtils;

public class IbKeyModelManager {

    /**
     * Guards the creation of instance in getInstance.
     */
    private static final Object lock = new Object();

    private static IbKeyModelManager instance;

    /**
     * One slot per model type, replaced whenever its getter is called with a token the cached
     * model rejects; for example, keyModel holds the EnableUserModel and reportModel holds the
     * SeamlessChallengeModel.
     */
    private EnableUserModel keyModel;
    private DebitCardListModel setupModel;
    private ResetCodeModel resetCodeModel;
    private UrcModel loginModel;
    private MigrateModel migrateModel;
    private SeamlessChallengeModel reportModel;
    private DebitCardProfileModel verifyModel;
    private CustomerVerificationModel enrollModel;
    private ChallengeModel challengeModel;
    private ChangePinModel connectModel;
    private RequestPushModel tokenModel;
    private WelcomeModel recoveryModel;
    private DirectDebitManager activationModel;
    /**
     * Built once, as a CredentialValidator, from the Resources given to the first getInstance
     * call, and handed out through getAppContext.
     */
    private final IbKeyErrorLookup appContext;

    /**
     * True only when the isDebug() app preference is set.
     */
    public static boolean isEnabled() {
        return AppPreferences.instance.isDebug();
    }

    /**
     * Resources matter only on the first call; later calls return the existing manager and ignore
     * the argument.
     */
    public static IbKeyModelManager getInstance(Resources resources) {
        IbKeyModelManager mgr;
        // The fast path reads instance without locking; the second null check inside the lock
        // stops two threads that both saw null from building two managers.
        if (instance != null) {
            mgr = instance;
        } else {
            synchronized (lock) {
                if (instance == null) {
                    instance = new IbKeyModelManager(resources);
                }
                mgr = instance;
            }
        }
        return mgr;
    }

    private IbKeyModelManager(Resources resources) {
        appContext = new CredentialValidator(resources);
    }

    /**
     * Example: if the cached model accepts token a, a second call with a returns that same model;
     * a call with a token it rejects builds a new one, and the old model is no longer held here.
     */
    public EnableUserModel getEnableUserModel(String token) {
        EnableUserModel model = findModel(keyModel, token);
        if (model == null) {
            // The replaced model is not flushed here; only the cache slot changes.
            keyModel = new EnableUserModel(this, token);
            model = keyModel;
        }
        return model;
    }

    public DebitCardListModel getDebitCardListModel(String token) {
        DebitCardListModel model = findModel(setupModel, token);
        if (model == null) {
            setupModel = new DebitCardListModel(this, token);
            model = setupModel;
        }
        return model;
    }

    /**
     * Returns a ResetCodeModel, cached in resetCodeModel, under the same token rule.
     */
    public ResetCodeModel getIbKeyModel(String token) {
        ResetCodeModel model = findModel(resetCodeModel, token);
        if (model == null) {
            resetCodeModel = new ResetCodeModel(this, token);
            model = resetCodeModel;
        }
        return model;
    }

    /**
     * Returns a UrcModel, cached in loginModel, under the same token rule.
     */
    public UrcModel getUuidChangedModel(String token) {
        UrcModel model = findModel(loginModel, token);
        if (model == null) {
            loginModel = new UrcModel(this, token);
            model = loginModel;
        }
        return model;
    }

    public MigrateModel getMigrateModel(String token) {
        MigrateModel model = findModel(migrateModel, token);
        if (model == null) {
            migrateModel = new MigrateModel(this, token);
            model = migrateModel;
        }
        return model;
    }

    public SeamlessChallengeModel getSeamlessChallengeModel(String token) {
        SeamlessChallengeModel model = findModel(reportModel, token);
        if (model == null) {
            reportModel = new SeamlessChallengeModel(this, token);
            model = reportModel;
        }
        return model;
    }

    public DebitCardProfileModel getDebitCardProfileModel(String token) {
        DebitCardProfileModel model = findModel(verifyModel, token);
        if (model == null) {
            verifyModel = new DebitCardProfileModel(this, token);
            model = verifyModel;
        }
        return model;
    }

    public CustomerVerificationModel getCustomerVerificationModel(String token) {
        CustomerVerificationModel model = findModel(enrollModel, token);
        if (model == null) {
            enrollModel = new CustomerVerificationModel(this, token);
            model = enrollModel;
        }
        return model;
    }

    public ChallengeModel getChallengeModel(String token) {
        ChallengeModel model = findModel(challengeModel, token);
        if (model == null) {
            challengeModel = new ChallengeModel(this, token);
            model = challengeModel;
        }
        return model;
    }

    public ChangePinModel getChangePinModel(String token) {
        ChangePinModel model = findModel(connectModel, token);
        if (model == null) {
            connectModel = new ChangePinModel(this, token);
            model = connectModel;
        }
        return model;
    }

    public RequestPushModel getRequestPushModel(String token) {
        RequestPushModel model = findModel(tokenModel, token);
        if (model == null) {
            tokenModel = new RequestPushModel(this, token);
            model = tokenModel;
        }
        return model;
    }

    public WelcomeModel getWelcomeModel(String token) {
        WelcomeModel model = findModel(recoveryModel, token);
        if (model == null) {
            recoveryModel = new WelcomeModel(this, token);
            model = recoveryModel;
        }
        return model;
    }

    /**
     * Follows the same reuse rule as the getters and returns the cached DirectDebitManager when
     * the token matches.
     */
    public DirectDebitManager createDirectDebitManager(String token) {
        DirectDebitManager model = findModel(activationModel, token);
        if (model == null) {
            activationModel = new DirectDebitManager(this, token);
            model = activationModel;
        }
        return model;
    }

    /**
     * A cached model counts as found only when it exists and checkToken accepts the token; a null
     * slot or a mismatch both yield null, which makes the caller build a replacement.
     */
    private <T extends BaseIbKeyModel> T findModel(T model, String token) {
        return ((model != null) && model.checkToken(token)) ? model : null;
    }

    /**
     * Package-private accessor for the lookup built in the constructor.
     */
    IbKeyErrorLookup getAppContext() {
        return appContext;
    }

    public static void launchChallengeAuthenticate(Context context) {
        // A null session id means the intent carries no extras, so the screen opens without a
        // challenge; the null check covers a failed package lookup.
        Intent intent = createChallengeIntent(null, false, null, false, context);

        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static Intent createChallengeIntent(String sessionId,
                                               boolean multipleSecondFactor,
                                               String verifier,
                                               boolean roLogin,
                                               Context context) {
        Intent intent = null;
        try {
            // Resolving the package context throws NameNotFoundException when
            // ViewUtils.packageName cannot be found, and the catch turns that into a null return
            // after logging.
            Context pContext = context.createPackageContext(ViewUtils.packageName, 0);
            intent = new Intent(pContext, ComponentLocator.getScreenRouter().getIbKeyChallengeClass());

            // All four extras are set only for a non-empty session id; with a null or empty one,
            // the intent targets the screen but carries none of them, even if a verifier or flags
            // are given.
            if (LogUtils.isNotEmpty((CharSequence) sessionId)) {
                intent.putExtra("atws.auth.challenge", sessionId);
                intent.putExtra("atws.auth.verifier", verifier);
                intent.putExtra("atws.auth.multiplesecondfactor", multipleSecondFactor);
                intent.putExtra("atws.form.login.ro", roLogin);
            }

        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logValue("Couldn't open showIbKeyChallengeAuthenticate " + e.getMessage(), true);
        }
        return intent;
    }

    public static void launchIbKeyActivity(Context context) {
        // Built against the given context directly, with no extras.
        Intent intent = new Intent(context, ComponentLocator.getActivityLocator().getIbKeyActivityClass());
        context.startActivity(intent);
    }

    /**
     * Resets the stored activation data, clears every migration, recovery and UUID simulation flag, and
     * zeroes the sleep and check counters. Reporting is broadcast last, so receivers see the
     * cleared state.
     */
    public static void clearIbKeyState() {
        BaseIbKeyModel.createDefaultApi().resetActivationData(true);

        AppPreferences.instance.setIbKeyMigrateDialogDeclined(false);
        AppPreferences.instance.setIbKeyRecoveryDialogDeclined(false);

        AppPreferences.instance.setIbKeySimulateChangeUuid(false);
        AppPreferences.instance.setIbKeySimulateEligibleUuid(false);
        AppPreferences.instance.setUuidChanged(false);
        AppPreferences.instance.setIbKeyUuidRecoveryDeclined(false);

        AppPreferences.instance.setIbKeySimulateMigrationPossible(false);
        AppPreferences.instance.setIbKeyMigrateFailed(false);
        AppPreferences.instance.setIbKeySleep(0);
        AppPreferences.instance.setIbKeyMigrateCheckCounter(0);

        IbKeyMigration.resetMigrationState();
        IbKeyReportingBroadcastReceiver.sendReportingBroadcast(ComponentLocator.getAppSettings().getApplication());
    }
}
