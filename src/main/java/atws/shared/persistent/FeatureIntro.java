/*
 * Describes each one-time feature introduction as an enum constant with a display priority, an
 * auto-activate flag, a lifecycle state and the time it was last shown. Each constant supplies its
 * own show condition, dialog code and dialog. FeatureIntroStorage walks the constants and picks
 * the highest-priority one that is in STATE_TO_BE_SHOWN and whose condition holds. State and shown
 * time go in and out of a PropertyMap through serialize2 and parseFrom, and the mark methods flush
 * storage after each change. Because enum constants are singletons, this state is shared across
 * the whole process.
 */
package atws.shared.persistent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import atws.shared.activity.login.LoginDialogs;
import atws.shared.activity.mta.MtaInviteDialog;
import atws.shared.activity.watchlistsync.WatchlistSyncHelper;
import atws.shared.app.BaseClient;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.app2.ComponentLocator;
import atws.shared.auth.token.FingerprintAuthManager;
import atws.shared.chart.ChartStudiesDialog;
import atws.shared.util.ViewUtils;

import app.session2.UserSession;

import app.login.UserCredentials;

import pricing.OcraHandler;
import pricing.TradingControl;

import properties.PropertyMap;

import java.util.Date;

/**
 * The trader features to be shown ("introduced") to the user once, each with its own dialog.
 */
public enum FeatureIntro {
    /**
     * Priority 230 is the highest, so this wins the sort in getTopFeatureIntro, and being exempt
     * from the once-per-day limit it may show even after another dialog today.
     */
    RECONNECT_SECURITY(230, true) {
        @Override
        protected boolean checkCondition() {
            // All four checks must hold: the client is ready, FingerprintAuthManager's platform
            // check passes, the read-only session flag is off, and secure access is allowed.
            return BaseClient.getInstance().isReady() &&
                    FingerprintAuthManager.isLollipopOrLater() &&
                    !TradingControl.getInstance().getReadOnlyState().isSessionFlag() &&
                    BaseClient.isSecureAccessAllowed();
        }

        @Override
        public int getDialogCode() {
            return 129;
        }

        @Override
        public Dialog createDialog(final Activity activity) {
            return FingerprintAuthManager.createHelpDialog(activity);
        }

        @Override
        public boolean isLimitedToOncePerDay() {
            return false;
        }
    },

    EASY_ACCESS_CAN_USE(201) {
        @Override
        protected boolean checkCondition() {
            // The condition needs all four of these: an access type equal to PERM_TYPE, the
            // read-only ad not yet shown, read-only login not enabled, and no valid session. A
            // null session counts as not valid, so it passes the last check.
            Integer at = ComponentLocator.getAppHost().getAppState().getAccessType();
            UserSession session = ComponentLocator.getAppHost().getSession();
            boolean sessionValid = session != null && UserCredentials.isValidSession(session.getUser());
            return ReadOnlyAccessController.PERM_TYPE.equals(at) &&
                    !AppPreferences.instance.isReadOnlyAccessAdShown() &&
                    !AppPreferences.instance.isEnableReadOnlyLogin() &&
                    !sessionValid;
        }

        @Override
        public int getDialogCode() {
            return 41;
        }

        @Override
        public Dialog createDialog(Activity activity) {
            return LoginDialogs.createRunnableDialog(activity, null);
        }

        @Override
        public void onActivate() {
            // Runs from activate(). It stores the current username as the read-only user name, and
            // posts to the app host only while read-only access is still disabled.
            String login = BaseClient.getInstance().getUsername();
            AppPreferences.instance.setRoUname(login);

            if (!TradingControl.getInstance().getReadOnlyState().isReadOnlyEnabled()) {
                ComponentLocator.getAppHost().post(null);
            }
        }
    },

    EASY_ACCESS_CAN_SEE(200) {
        @Override
        protected boolean checkCondition() {
            Integer at = ComponentLocator.getAppHost().getAppState().getAccessType();
            // Needs PST_TYPE rather than PERM_TYPE and, unlike EASY_ACCESS_CAN_USE, has no login
            // or session checks.
            return ReadOnlyAccessController.PST_TYPE.equals(at) &&
                    !AppPreferences.instance.isReadOnlyAccessAdShown();
        }

        @Override
        public int getDialogCode() {
            return 47;
        }

        @Override
        public Dialog createDialog(Activity activity) {
            return LoginDialogs.createLoginDialog(activity);
        }
    },

    MOBILE_TOUR_NEW(150, true) {
        @Override
        protected boolean checkCondition() {
            // Qualifies only when the OcraHandler map has the mobile_tour key. The dialog's
            // runnable starts the main activity class from the activity showing the dialog.
            return OcraHandler.getInstance().getMap().containsKey("mobile_tour");
        }

        @Override
        public int getDialogCode() {
            return 96;
        }

        @Override
        public Dialog createDialog(final Activity activity) {
            return ViewUtils.createDialog(activity, new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent(activity, ComponentLocator.getMainActivityHost().getMainActivity());
                    activity.startActivity(intent);
                }
            });
        }
    },

    SYNC_WATCHLIST_NEW_FEATURE(100) {
        @Override
        protected boolean checkCondition() {
            // SYNC_WATCHLIST_NEW_FEATURE and SYNC_WATCHLIST_REMIND test the same three conditions.
            // They differ in priority, in auto-activation, and in the code passed to the import
            // dialog, which matches each one's getDialogCode.
            TradingControl tc = TradingControl.getInstance();
            return (tc.getCloudStorage() != null) && (UserPersistentStorage.getCurrentUser() != null) && !tc.getReadOnlyState().isActive();
        }

        @Override
        public int getDialogCode() {
            return 52;
        }

        @Override
        public Dialog createDialog(Activity activity) {
            return WatchlistSyncHelper.createImportDialog(activity, 52);
        }
    },

    SYNC_WATCHLIST_REMIND(90, true) {
        @Override
        protected boolean checkCondition() {
            TradingControl tc = TradingControl.getInstance();
            return !tc.getReadOnlyState().isActive() &&
                    (tc.getCloudStorage() != null) &&
                    (UserPersistentStorage.getCurrentUser() != null);
        }

        @Override
        public int getDialogCode() {
            return 51;
        }

        @Override
        public Dialog createDialog(Activity activity) {
            return WatchlistSyncHelper.createImportDialog(activity, 51);
        }
    },

    MTA(80) {
        @Override
        protected boolean checkCondition() {
            return TradingControl.getInstance().getReadOnlyState().isEnabled();
        }

        @Override
        public int getDialogCode() {
            return 55;
        }

        @Override
        public Dialog createDialog(Activity activity) {
            return new MtaInviteDialog(activity);
        }
    },

    TECHNICAL_INDICATORS(50) {
        @Override
        protected boolean checkCondition() {
            return TradingControl.getInstance().getReadOnlyState().isAvailable();
        }

        @Override
        public int getDialogCode() {
            return 67;
        }

        @Override
        public Dialog createDialog(Activity activity) {
            return new ChartStudiesDialog(activity);
        }
    };
    /**
     * Keys of the serialized fields
     */
    static final class Parser {
        /**
         * Field ids written by serialize2 and read by parseFrom and FeatureIntroStorage.load. Data
         * stored under an old id is no longer found once the id changes.
         */
        static final int KEY = 1;
        static final int STATE = 2;
        static final int SHOWN = 3;

        private Parser() {
        }
    }

    /**
     * states to control lifecycle of the object
     */
    public static enum FeatureIntroState {
        /**
         * The int values, not the ordinals, are stored. They must stay stable and distinct,
         * because fromValue returns the first match.
         */
        STATE_INITIAL(0),  // not yet marked
        STATE_TO_BE_SHOWN(1),  // marked to be shown once
        STATE_SHOWN(2);   // already shown, not displayed again

        private int value;

        FeatureIntroState(int v) {
            value = v;
        }

        /**
         * Restores state from stored value
         */
        public static FeatureIntroState fromValue(int v) {
            // Linear scan. A stored value that matches no constant, such as 5, gives null.
            FeatureIntroState[] values = FeatureIntroState.values();
            for (FeatureIntroState value : values) {
                if (value.value == v) return value;
            }
            return null;
        }

        public boolean isShownState() {
            return this == STATE_SHOWN;
        }
    }

    /**
     * Default for constants that do not override it: never showable. Every constant here overrides
     * it.
     */
    protected boolean checkCondition() {
        return false;
    }

    /**
     * Priority of showing, used for dialogs
     */
    private final int priority;
    /**
     * When true, activate() also marks the item STATE_TO_BE_SHOWN and flushes storage before
     * onActivate runs. It is set for RECONNECT_SECURITY, MOBILE_TOUR_NEW and
     * SYNC_WATCHLIST_REMIND.
     */
    private final boolean autoActivate;
    /**
     * Current state of the item, serialized with the item
     */
    private FeatureIntroState state;
    /**
     * Last time of showing dialogs
     */
    private long shownTime;

    /**
     * Current state of the item
     */
    public FeatureIntroState getParser() {
        return state;
    }

    /**
     * Returns the priority; getTopFeatureIntro sorts by it, highest first.
     */
    public int getSeparator() {
        return priority;
    }

    /**
     * Sets the current state of the item
     */
    public void restoreFrom(FeatureIntroState v) {
        // Sets the state only. Unlike markToBeShown and markShown, it neither touches shownTime
        // nor flushes storage.
        state = v;
    }

    /**
     * shownTime changes only here, in parseFrom and in resetShownTime. isShownRecently and the
     * once-per-day rule read it, and neither mark method updates it.
     */
    public void setShownTime(long v) {
        shownTime = v;
    }

    FeatureIntro(int priority) {
        this(priority, false);
    }

    FeatureIntro(int priority, boolean autoActivate) {
        this.priority = priority;
        this.autoActivate = autoActivate;
        // Every constant starts in STATE_INITIAL until parseFrom or checkUpgrade changes it.
        state = FeatureIntroState.STATE_INITIAL;
    }

    /**
     * Load of serializable state data
     */
    public void parseFrom(PropertyMap pm) {
        // An unknown stored state gives null from fromValue, and that null replaces the current
        // state. KEY is not read here because the caller has already matched it.
        state = FeatureIntroState.fromValue(pm.getInt(Parser.STATE));
        shownTime = pm.getLong(Parser.SHOWN);
    }

    public String serialize2() {
        PropertyMap pm = new PropertyMap();
        // The state goes out as its int value widened to long, and KEY holds name(). After a
        // constant is renamed, FeatureIntroStorage.load skips data stored under the old name.
        pm.setLong(Parser.STATE, (long) state.value);
        pm.setLong(Parser.SHOWN, shownTime);
        pm.setString(Parser.KEY, name());
        return pm.serialize();
    }

    private Date getShownDate() {
        // Zero means never shown, and toString then prints null.
        return shownTime == 0 ? null : new Date(shownTime);
    }

    public void resetShownTime() {
        shownTime = 0;
    }

    public boolean isShown() {
        return state == FeatureIntroState.STATE_SHOWN;
    }

    @Override
    public String toString() {
        return "FeatureIntro[" + name() + ", prio=" + priority + ", state=" + state.name() + ", shown=" + getShownDate() + "]";
    }

    public boolean isShownRecently() {
        // shown within the last 24 hours
        return shownTime != 0 && (System.currentTimeMillis() - shownTime) < 86400000L;
    }

    public void markToBeShown() {
        restoreFrom(FeatureIntroState.STATE_TO_BE_SHOWN);
        // Writes the change at once through the component locator's storage.
        ComponentLocator.getStorage().flush();
    }

    public void markShown() {
        restoreFrom(FeatureIntroState.STATE_SHOWN);
        ComponentLocator.getStorage().flush();
    }

    public boolean canBeShown() {
        // Checks only the per-constant condition. FeatureIntroStorage checks the state and the
        // daily limit separately.
        return checkCondition();
    }

    public int getDialogCode() {
        // Default code 0 for constants without their own; every constant here overrides it.
        return 0;
    }

    public Dialog createDialog(Activity activity) {
        // Default gives no dialog; every constant here overrides it.
        return null;
    }

    /**
     * Final, so every constant follows the same order: the mark step (only when auto-activating),
     * then the onActivate hook.
     */
    public final void activate() {
        if (autoActivate) {
            markToBeShown();
        }

        onActivate();
    }

    /**
     * Hook for per-constant side effects; only EASY_ACCESS_CAN_USE overrides it.
     */
    protected void onActivate() {
    }

    public boolean isLimitedToOncePerDay() {
        // Only RECONNECT_SECURITY overrides this to false, which lets it skip the 24-hour check in
        // getTopFeatureIntro.
        return true;
    }
}
